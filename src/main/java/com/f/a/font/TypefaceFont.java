package com.f.a.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.f.core.Engine;
import com.f.a.storage.FileCache;

import java.io.File;

/**
 * Font resource backed by an Android typeface referenced via path string
 */
public class TypefaceFont extends Resource {

    private Paint paint;
    public TypefaceFont(){
        // Mode 2 is passed to queuePreload. The font counts as loaded before any source is
        // set; setSources resets that, so update loads the typeface once ready.
        mode=2;
        paint=new Paint();
        paint.setAntiAlias(true);
        //all ready
        loaded=true;
    }

    //resolves the path and loads to paint
    @Override
    public void load(){
        //sources are set at this point
        String name=FileCache.getInstance().getLocalPath(sources[0]);
        // While the package is in the assets, the path is read as an asset name. Otherwise it is read
        // as a file, and a missing file keeps the default typeface.
        if(Engine.isPackageInAssets){
            //load from the app assets
            paint.setTypeface(Typeface.createFromAsset(Engine.context.getAssets(),name));
        }else {
        //instantiate file and pass it to typeface
            File f = new File(name);
            if (f.exists()) paint.setTypeface(Typeface.createFromFile(f));
        }
    }

    //releases the paint
    @Override
    public void unload(){
        // After unload, getPaint returns null.
        paint=null;
    }

    public Paint getPaint(){
        return paint;
    }

}
