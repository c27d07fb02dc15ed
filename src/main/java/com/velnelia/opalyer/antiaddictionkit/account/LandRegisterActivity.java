package com.velnelia.opalyer.antiaddictionkit.account;

/** The register page in landscape (see the manifest). */
public class LandRegisterActivity extends RegisterActivity {
}
