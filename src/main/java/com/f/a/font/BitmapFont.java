package com.f.a.font;

import android.graphics.Bitmap;

import com.f.core.Texture;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bitmap font resource built from page textures and glyphs
 */
public class BitmapFont extends Resource {

    //all characters with uvs already mapped for direct inclusion in each frame
    private HashMap<String,Glyph> glyphs;
    //tallest glyph height
    private int lineHeight;
    //holds all textures of the font pages
    private List<Texture> textures;

    public BitmapFont(HashMap<String,Glyph> buffer) {
        glyphs=buffer;
        textures=new ArrayList<>();
        lineHeight=0;
    }

    /**
     * retrieves all glyphs and adds them uvs based on loaded texture size
     */
    private void computeUvs(){
        for (String key : glyphs.keySet()) {
            Glyph g = glyphs.get(key);
            // lineHeight is only computed here, so it stays 0 until the font is loaded.
            if(g.height>lineHeight)lineHeight=g.height;
            // g.page must index a loaded texture, meaning one that exists for each source in
            // order.
            Texture t=textures.get(g.page);
            // For example, x=64 and advance=16 on a 256-wide page gives u from 0.25 to 0.3125.
            float x = g.x*1f/t.width;
            float y = g.y*1f/t.height;
            float w = (g.x+g.advance)*1f/t.width;
            float h = (g.y+g.height)*1f/t.height;
            // The layout is four corners as (u,v) pairs: (x,y), (w,y), (x,h), (w,h).
            for(int i=0;i<8;i++)
            {
                int mod=i%4;
                if(mod==0) g.uvs[i]=x;
                else if(mod==2) g.uvs[i]=w;
                else if(i<4) g.uvs[i]=y;
                else g.uvs[i]=h;
            }
        }
    }

    /**
     * loads the page textures and maps the glyph uvs
     */
    @Override
    public void load(){
        Bitmap src;
        // A second load (new sources, or after unload) deletes the old pages and starts a new
        // list, so page i is sources[i] again. After unload the glyphs are gone and stay empty.
        if(textures!=null) for(Texture t:textures) if(t!=null) GlRenderer.getInstance().deleteTexture(t.textureId);
        textures=new ArrayList<>();
        if(glyphs==null) glyphs=new HashMap<>();
        //initialize as many textures as are needed
        for(byte i=0;i<sources.length;i++){
           // Textures are added in source order, so a glyph's page is its index into sources.
           src=FileCache.getInstance().loadBitmap(sources[i]);
            textures.add(Texture.fromBitmap(src));
        }

        //this data needs to be mapped to drawable space
        computeUvs();
    }

    /**
     * Destroys all glyphs and textures
     */
    @Override
    public void unload(){
        if(glyphs!=null){
            glyphs.clear();
            glyphs=null;
        }

        if(textures!=null) {
            for (byte i = 0; i < textures.size(); i++) {
                Texture it = textures.get(i);
                // GL textures are deleted before the list is dropped.
                if (it != null) GlRenderer.getInstance().deleteTexture(it.textureId);
            }
            textures.clear();
            textures=null;
        }
        loaded=false;
    }

    /**
     * retrieves a glyph held by this font
     */
    public Glyph glyph(char c){
        // Glyphs are keyed by single-character strings.
        return glyphs.get(""+c);
    }

    /**
     *
     * @return The height of the tallest glyph
     */
    public int getLineHeight(){
        return lineHeight;
    }

    /**
     * retrieves textures gl index
     */
    public int getTextureId(byte page){
        if(!loaded)
            return -1; else return textures.get(page).textureId;
    }

    /**
     * returns the width of the text when drawn on one line
     */
    public int measureWidth(String data){
        // Characters without a glyph add no width.
        if(!loaded || data==null) return 0;
        int w=0;
        for(int i=0;i<data.length();i++) {
            Glyph g = glyph(data.charAt(i));
            if(g!=null) w+=g.advance;
        }
        return w;
    }
}
