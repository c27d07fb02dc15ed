/*
 * Shows one of two cached textures, chosen each update by touch state, with a text label centred
 * over it. setImagesAndText stores the two cache keys and the text. When every non-empty key is
 * already in FileCache it loads the textures at once; otherwise it queues a preload whose listener
 * loads them once progress reaches 1. reloadTexture swaps in the new pair, sizes the node and
 * reports through fireStart or fireEnd. update picks the texture and re-centres the label, and
 * draw shows nothing until a texture is set.
 */
package com.f.a.anim;

import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;
import com.f.a.font.BitmapFont;
import com.f.a.font.Resource;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * ui组件的单个精灵类<br />
 * 有原始和活动两种状态的纹理,以及一个文字标签
 *
 */
public class ImageSpriteNode extends NamedTextureSprite {

	private TextNode label;// 文字标签
	private Texture primaryImage;// 原始状态的纹理
	private Texture secondaryImage;// 活动状态的纹理
	private String primaryUrl, secondaryUrl;// 纹理的缓存ID
	private String  text;

	public void setImagesAndText(String primary,String secondary,String str ){
		// Unchanged inputs reload nothing, but fireStart still runs when any input is non-empty,
		// so a caller waiting on the start callback is answered. All three arguments must be
		// non-null, since equals and length are called on them.
		if(primaryUrl.equals(primary)&&secondaryUrl.equals(secondary)&&text.equals(str)){
			if(primary.length()>0||secondary.length()>0||str.length()>0) fireStart();
			return;
		}
		primaryUrl = primary; secondaryUrl=secondary;
		setText(str);
		// Loading is synchronous only when each key is empty or already cached; for example a
		// cached primary with secondary "" gives true.
		boolean reload = ((primaryUrl.length()==0||
				FileCache.getInstance().isCached(primaryUrl))&&((secondaryUrl.length()==0||FileCache.getInstance().isCached(secondaryUrl))));
		if(reload){
			reloadTexture();
		}else{
			List<String> pendingUrls = new ArrayList<String>();
			if(primaryUrl.length()>0&&!FileCache.getInstance().isCached(primaryUrl)) pendingUrls.add(primaryUrl);
			// A secondary key equal to the primary is not queued a second time.
			if(!primaryUrl.equals(secondaryUrl)&&secondaryUrl.length()>0&&!FileCache.getInstance().isCached(secondaryUrl)) pendingUrls.add(secondaryUrl);
			int len = pendingUrls.size();
			if(len>0) {
				String [] urls = new String[len];
				for(int i=0;i<len;i++){
					urls[i]=pendingUrls.get(i);
				}
				Engine.queuePreload(urls, new JsonListener() {
					@Override
					public void onJsonReady(JSONObject json) {
						// Results that arrive after the node is released are ignored. A reply
						// without "process" counts as complete, so only partial-progress reports
						// are skipped.
						if(released) return;
						if(json.optDouble("process",1)==1){
							reloadTexture();
						}
					}
				},1);
			}
		}

	}
	
	private void reloadTexture(){
		// The new pair is acquired before the old pair is released. Afterwards the node holds one
		// acquisition of each non-null image, which destroy gives back.
		Texture active = GlRenderer.getInstance().acquireTexture(primaryUrl);
		Texture pressed = GlRenderer.getInstance().acquireTexture(secondaryUrl);
		if(primaryImage!=null) GlRenderer.getInstance().releaseTexture(primaryImage);
		if(secondaryImage!=null) GlRenderer.getInstance().releaseTexture(secondaryImage);
		primaryImage = active;
		secondaryImage = pressed;
		setTexture(active);
		
		// Both overrides must be positive to apply; otherwise the primary texture's size is used,
		// and 0x0 when there is none.
		if(widthOverride>0&&heightOverride>0) setSize(widthOverride, heightOverride);
		else if(primaryImage!=null) setSize(primaryImage.width,primaryImage.height);
		else setSize(0, 0);
		updateTexCoords(orientation);
		markDirty();
		// fireEnd runs only when both textures are missing and at least one key was non-empty; two
		// empty keys fire neither callback.
		if(primaryImage!=null||secondaryImage!=null){
			fireStart();
		}else if((primaryImage==null&&primaryUrl.length()>0)||
				(secondaryImage==null&&secondaryUrl.length()>0)){
			// 有地址但没有取到纹理
			fireEnd();
		}
	}

	public ImageSpriteNode(boolean showButton,boolean singleLine){
		primaryUrl = secondaryUrl = "";
		text="";
		primaryImage = secondaryImage = null;
		label = new TextNode(showButton,singleLine);
	}
	
	private void layoutText(){
		// Centres the label: a 200x80 node at (10,20) with a 120x30 label gives offsets 40 and 25,
		// so the label goes to (50,45).
		if(texture==null||text==null||text.length()<=0) return;
		int [] size = label.measure();
		int ox = (getWidth()-size[0])/2;
		int oy = (getHeight()-size[1])/2;
		label.setPosition(ox+this.x, oy+this.y);
	}
	
	@Override
	public void updateTexCoords(int rotation) {
		super.updateTexCoords(rotation);
		if(label!=null) label.updateTexCoords(rotation);
	}
	
	@Override
	public void setFont(Resource font) {
		if(label!=null) label.setFont(font);
	}
	
	@Override
	public void destroy() {
		this.texture = null;
		super.destroy();
		if(label!=null) {label.destroy();label=null;}
		if(primaryImage!=null){
			GlRenderer.getInstance().releaseTexture(primaryImage);
			primaryImage=null;
		}
		if(secondaryImage!=null){
			GlRenderer.getInstance().releaseTexture(secondaryImage);
			secondaryImage=null;
		}
	}
	
	@Override
	public void draw() {
		if(texture==null) return;//not loaded
		super.draw();
		if(label!=null) label.draw();
	}
	
	@Override
	public void update() {
		if(secondaryImage!=null||primaryImage!=null){
			Texture t;
			// The first touched node to update while Engine.isPressedShown is false sets the flag and
			// shows its secondary texture. Every other case shows the primary.
			if(!Engine.isPressedShown&&isTouched()) {
				Engine.isPressedShown = true;
				t = secondaryImage;
			}else t = primaryImage;
			// A swap resets the size to the chosen texture's own size, so widthOverride and
			// heightOverride no longer hold after it.
			if(t!=null&&texture!=t){
				setTexture(t);
				width = texture.width;height = texture.height;
				markDirty();
			}
		}
		// Read before super.update so the label is laid out again whenever the node was dirty or
		// animating when this frame began.
		boolean dirty = this.dirty||isAnimating();
		super.update();
		if(label!=null){
			if(dirty||label.dirty) layoutText();
			// The label follows this node's parent so its invalidations reach the same container.
			if(parent!=label.parent) label.parent = parent;
			label.update();
		}
	}
	
	public void setFontSize(int size){
		if(label!=null) label.setLetterSpacing(size);
	}
	
	public void setFontStyle(BitmapFont font){
		if(label!=null) label.setBitmapFont(font);
	}
	
	public void setText(String title){
		// Text is stored only while a label exists, so after destroy the call is ignored.
		if(this.text==null||!this.text.equals(title)){
			if(label!=null) {
				this.text = title;
				label.setText(title);
			}
		}
	}
	
	public void setTextColor(int red,int green,int blue){
		// Kept while the images still load or before the text is set, so a style set right after
		// creation holds.
		if(label==null) return;
		label.setStyle(red, green,blue);
	}
	
	public void setTextColor(int color){
		if(label!=null) label.setTextColor(color);
	}
	
	public void setTextAlign(int format){
		if(label!=null) label.setLetterSpacing(format);
	}
	
	public void setTextOffset(int anchorY,int lineSpacing){
		if(label!=null){
			label.setFontMetrics(anchorY, lineSpacing);
		}
	}

	@Override
	public boolean hitTest(int x, int y) {
		boolean precise = isPixelHitTest();
		// Pixel testing is turned off for the super call so that it checks only the rectangle, and
		// it is turned back on before returning.
		setPixelHitTest(false);
		boolean res = super.hitTest(x, y);
		if(res&&precise&&texture!=null){
			float px=getWorldX(), py=getWorldY();
			// Maps a world offset to texels: a 64-texel texture drawn 32 wide at world scale 2
			// gives 64/(2*32) = 1.
			float scaleX=texture.width/(getWorldScaleX()*width);
			float scaleY=texture.height/(getWorldScaleY()*height);
			res = false;
			if(primaryImage!=null)//only consider its native opaque
				res = GlRenderer.getInstance().hasAlphaAt(primaryImage.textureId,(int)((x-px)*scaleX), (int)((y-py)*scaleY));
			if(res==false&&secondaryImage!=null)
				res = GlRenderer.getInstance().hasAlphaAt(secondaryImage.textureId,(int)((x-px)*scaleX), (int)((y-py)*scaleY));
		}
		if(precise) setPixelHitTest(true);
		return res;
	}
	
}
