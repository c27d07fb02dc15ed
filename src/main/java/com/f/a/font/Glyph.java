package com.f.a.font;

/**
 * a single glyph of a bitmap font
 */
public class Glyph{
    public byte advance=0;
    //glyph height
    public byte height=0;
    public short x=0,y=0;
    //which texture index this character uses
    public byte page=0;
    //texture coordinates, filled once the page textures are loaded
    public float[] uvs;

    public Glyph(byte page,short x, short y, byte advance,byte height){
        this.page=page;
        this.x=x;this.y=y;
        // A non-positive advance or height is clamped to 1, so the uv rectangle is never empty.
        this.advance= advance<=0?(byte)1:advance;
        this.height= height<=0?(byte)1:height;
        // Eight floats hold the four corner (u,v) pairs filled by BitmapFont.computeUvs.
        uvs=new float[8];
    }
}
