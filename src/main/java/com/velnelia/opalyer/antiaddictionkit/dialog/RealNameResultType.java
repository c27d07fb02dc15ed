/*
 * Gson `TypeToken` subclass that captures `BaseResult<LoginResult>`, so the HTTP layer can parse
 * the certification response into that generic type.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import com.google.gson.reflect.TypeToken;
import com.lanvilia.alone.net.BaseResult;
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;

public final class RealNameResultType extends TypeToken<BaseResult<LoginResult>> {
   RealNameResultType() {
    }
}
