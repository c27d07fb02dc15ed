/*
 * Renders a string for a sprite node in one of two ways: with a typeface font, the wrapped lines
 * are painted into an ARGB bitmap that becomes the node's texture; with a bitmap font, per-page
 * glyph quads are built and drawn tinted from the font's page textures. Setters store layout and
 * style values and raise meshDirty, and update() calls refreshMesh, which rebuilds through
 * renderToBitmap or buildGlyphMesh before the superclass update runs. On the bitmap-font path,
 * buildGlyphMesh fills indices and texture coordinates, while layoutGlyphs, reached through
 * updateGeometry, writes vertex positions from the current bounds. Style modes are 1 border, 2
 * shadow, 3 fake bold and 4 a bar under each line; modes 3 and 4 are painted only by
 * renderToBitmap.
 */
package com.f.a.anim;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.f.a.font.BitmapFont;
import com.f.a.font.Glyph;
import com.f.a.font.Resource;
import com.f.a.font.TypefaceFont;
import com.f.a.model.Bounds;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;
import com.f.core.Engine;
import com.f.core.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class TextNode extends TexturedSprite {

	private TypefaceFont systemFont;
	private BitmapFont bitmapFont;
	private boolean useBitmapFont;
	/**
	 * Constructor choice of font kind, restored by setFont when it is given null.
	 */
	private boolean defaultUseBitmapFont;
	private String text;
	private int textColor;
	private List<String> lines;
	private int textSize;
	private int letterSpacing;
	private int lineHeight;
	/**
	 * 0 plain, 1 border of four one-pixel offset copies, 2 shadow copy offset one pixel
	 * down-right, 3 fake bold, 4 bar under each line.
	 */
	private int styleMode;
	/**
	 * Colour of the border or shadow copies and of the mode 4 bar; on the glyph path it is the
	 * tint for the effect pass.
	 */
	private int effectColor;
	/**
	 * Zero or less splits lines only at newlines; getWidth also reports this value when it is
	 * positive.
	 */
	private int wrapWidth;
	private int fixedHeight;
	/**
	 * Height of the mode 4 bar; zero or less uses textSize / 15, so size 30 gives 2 pixels.
	 */
	private int thickness;

	// true when the text bitmap or glyph mesh must be rebuilt
	private boolean meshDirty;

	// bitmap font glyph buffers
	private List<Byte> pageIds;
	/**
	 * Kept in the same order as pageIds: entry k of each list holds the buffers for glyph page
	 * pageIds.get(k), with 8 floats and 6 indices per glyph.
	 */
	private List<FloatBuffer> texCoordBuffers;
	private List<FloatBuffer> vertexBuffers;
	private List<short[]> indexLists;
	/**
	 * Shared scratch buffer; drawGlyphs copies one page's index array into it before each draw
	 * call, so it only ever holds one page.
	 */
	private ShortBuffer indexBuffer;

	// style effect buffers
	private List<FloatBuffer> effectTexCoords;
	/**
	 * Also parallel to pageIds, and filled only for styleMode 1 (four quads per glyph) or 2 (one
	 * quad per glyph).
	 */
	private List<FloatBuffer> effectVertices;
	private List<short[]> effectIndices;

	/**
	 * When false, setFont ignores every call.
	 */
	private boolean enabled;

	public TextNode(boolean useBitmapFont, boolean enabled) {
		setInteractive(false);
		this.useBitmapFont = useBitmapFont;
		defaultUseBitmapFont = useBitmapFont;
		bitmapFont = null;
		text = "";
		textColor = 0xffffffff;
		lines = new ArrayList<String>();
		textSize = 20;
		letterSpacing = 0;
		lineHeight = 0;
		fixedHeight = 0;
		wrapWidth = 0;
		meshDirty = false;

		pageIds = new ArrayList<Byte>();
		texCoordBuffers = new ArrayList<FloatBuffer>();
		vertexBuffers = new ArrayList<FloatBuffer>();
		indexLists = new ArrayList<short[]>();
		indexBuffer = null;

		styleMode = 0;
		effectColor = 0;

		effectTexCoords = new ArrayList<FloatBuffer>();
		effectVertices = new ArrayList<FloatBuffer>();
		effectIndices = new ArrayList<short[]>();

		this.enabled = enabled;

		// The typeface comes from the engine default until setFont replaces it.
		systemFont = Engine.defaultTypefaceFont;
	}

	/**
	 * Rebuilds lines from text. A part narrower than wrapWidth is kept whole; a wider part grows a
	 * substring one character at a time, and when it overflows, it steps back one character, emits
	 * the prefix and starts the next line at that character. Example with 30-pixel characters and
	 * wrapWidth 100: "abcdef" tries "abcd" = 120, emits "abc", then ends with "def" = 90, emitted
	 * after the loop. String.split drops trailing empty strings, so newlines at the end of the
	 * text add no lines.
	 */
	private void wrapLines() {
		if (text == null || text.length() <= 0) {
			lines.clear();
			return;
		}

		if (wrapWidth <= 0) {
			lines.clear();
			String[] parts = text.split("\n");
			for (int i = 0; i < parts.length; i++) {
				lines.add(parts[i]);
			}
		} else {
			lines.clear();
			String[] parts = text.split("\n");
			String buf = "";
			for (int i = 0; i < parts.length; i++) {
				if (measureWidth(parts[i]) <= wrapWidth) {
					lines.add(parts[i]);
				} else {
					int j = 1;
					int start = 0;
					while (j <= parts[i].length()) {
						buf = parts[i].substring(start, j);
						if (measureWidth(buf) > wrapWidth) {
							// a single character wider than the wrap width stops the wrapping
							if (buf.length() > 1) {
								if (j > 0) {
									j--;
									buf = parts[i].substring(start, j);
									lines.add(buf);
									start = j;
								} else {
									return;
								}
							} else {
								return;
							}
						}
						j++;
					}
					if (buf.length() > 0) {
						lines.add(buf);
					}
				}
			}
		}
	}

	/**
	 * Runs in two passes over the same glyph order. The first counts glyphs per page to size the
	 * buffers; the second writes indices and texture coordinates. Vertex positions are not written
	 * here: layoutGlyphs fills vertexBuffers and effectVertices later, walking glyphs in the same
	 * order so that slot n matches uv slot n.
	 */
	private void buildGlyphMesh() {
		BitmapFont font = Engine.defaultBitmapFont;
		if (bitmapFont != null) font = bitmapFont;
		if (font == null || !font.isLoaded()) return;

		clearBuffers();
		// measure() re-wraps lines, so the passes below see the current text and wrap width.
		measure();

		List<Integer> pageCounts = new ArrayList<Integer>();
		for (int i = 0; i < lines.size(); i++) {
			for (int j = 0; j < lines.get(i).length(); j++) {
				Glyph glyph = font.glyph(lines.get(i).charAt(j));
				if (glyph == null) continue;
				if (!pageIds.contains(glyph.page)) {
					pageIds.add(glyph.page);
					pageCounts.add(1);
				} else {
					int idx = pageIds.indexOf(glyph.page);
					pageCounts.set(idx, pageCounts.get(idx) + 1);
				}
			}
		}

		int totalPages = pageIds.size();
		int maxIndices = 0;
		int[] counters = new int[totalPages];
		for (int i = 0; i < totalPages; i++) {
			counters[i] = 0;
			indexLists.add(new short[pageCounts.get(i) * 6]);

			texCoordBuffers.add(
				ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer()
			);
			vertexBuffers.add(
				ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer()
			);

			// Tracks the largest per-page main index count to size the shared index buffer.
			if (maxIndices < pageCounts.get(i) * 6) {
				maxIndices = pageCounts.get(i) * 6;
			}

			if (styleMode == 1) {
				// border: 4 copies of each glyph
				effectIndices.add(new short[pageCounts.get(i) * 6 * 4]);
				effectTexCoords.add(
					ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4 * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer()
				);
				effectVertices.add(
					ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4 * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer()
				);
			} else if (styleMode == 2) {
				// shadow: 1 copy of each glyph
				effectIndices.add(new short[pageCounts.get(i) * 6]);
				effectTexCoords.add(
					ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer()
				);
				effectVertices.add(
					ByteBuffer.allocateDirect(pageCounts.get(i) * 8 * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer()
				);
			}
		}

		// Four times the largest main array covers the border arrays, which hold four quads per
		// glyph; shadow and main arrays need at most a quarter of this.
		ensureIndexBuffer(maxIndices * 4);

		for (int i = 0; i < lines.size(); i++) {
			for (int j = 0; j < lines.get(i).length(); j++) {
				Glyph glyph = font.glyph(lines.get(i).charAt(j));
				if (glyph == null) continue;

				int idx = pageIds.indexOf(glyph.page);

				// Each glyph is two triangles (0,1,2) and (2,1,3) over its four vertices. Example:
				// the fourth glyph on a page (counter 3) writes 12,13,14,14,13,15 into slots 18 to
				// 23.
				indexLists.get(idx)[counters[idx] * 6] = (short) (counters[idx] * 4);
				indexLists.get(idx)[counters[idx] * 6 + 1] = (short) (counters[idx] * 4 + 1);
				indexLists.get(idx)[counters[idx] * 6 + 2] = (short) (counters[idx] * 4 + 2);
				indexLists.get(idx)[counters[idx] * 6 + 3] = (short) (counters[idx] * 4 + 2);
				indexLists.get(idx)[counters[idx] * 6 + 4] = (short) (counters[idx] * 4 + 1);
				indexLists.get(idx)[counters[idx] * 6 + 5] = (short) (counters[idx] * 4 + 3);

				FloatBuffer texcoords = texCoordBuffers.get(idx);
				texcoords.position(counters[idx] * 8);
				texcoords.put(glyph.uvs);

				if (styleMode == 1) {
					for (int border = 0; border < 4; border++) {
						// Border copy b of glyph n uses vertices 16n + 4b to 16n + 4b + 3 and
						// index slots 24n + 6b onward, matching the +8 float steps in
						// layoutGlyphs.
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6] = (short) (counters[idx] * 4 * 4 + border * 4);
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6 + 1] = (short) (counters[idx] * 4 * 4 + border * 4 + 1);
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6 + 2] = (short) (counters[idx] * 4 * 4 + border * 4 + 2);
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6 + 3] = (short) (counters[idx] * 4 * 4 + border * 4 + 2);
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6 + 4] = (short) (counters[idx] * 4 * 4 + border * 4 + 1);
						effectIndices.get(idx)[counters[idx] * 6 * 4 + border * 6 + 5] = (short) (counters[idx] * 4 * 4 + border * 4 + 3);
					}

					FloatBuffer borderTex = effectTexCoords.get(idx);
					borderTex.position(counters[idx] * 8 * 4);
					borderTex.put(glyph.uvs);
					borderTex.put(glyph.uvs);
					borderTex.put(glyph.uvs);
					borderTex.put(glyph.uvs);
				} else if (styleMode == 2) {
					// A shadow has one quad per glyph with the same vertex numbering as the main
					// text, so the main index slice is copied unchanged.
					System.arraycopy(indexLists.get(idx), counters[idx] * 6,
						effectIndices.get(idx), counters[idx] * 6, 6);

					FloatBuffer shadowTex = effectTexCoords.get(idx);
					shadowTex.position(counters[idx] * 8);
					shadowTex.put(glyph.uvs);
				}
				counters[idx]++;
			}
		}

		// put() advanced each buffer's position; it is reset to 0 so later readers start at the
		// first glyph.
		for (int i = 0; i < totalPages; i++) {
			texCoordBuffers.get(i).position(0);
			if (styleMode > 0) {
				effectTexCoords.get(i).position(0);
			}
		}

		markDirty();
		// meshDirty is cleared only after a successful build, so while the font is not loaded every
		// update() tries again.
		meshDirty = false;
	}

	/**
	 * Bitmap size comes from measure(), and each line's baseline sits at i * lh - ascent; ascent
	 * is negative, so the first baseline lands at the font's ascent below the top edge.
	 */
	private void renderToBitmap() {
		if (systemFont == null || !systemFont.isLoaded()) {
			return;
		}

		int[] bounds = measure();
		// Bitmap.createBitmap rejects a zero width or height; returning here leaves meshDirty set,
		// so every update tries again.
		if (bounds[0] <= 0 || bounds[1] <= 0) {
			System.out.println("cur text: " + text);
			return;
		}

		Paint paint = systemFont.getPaint();
		// The Paint belongs to the font, so fake bold left on by an earlier mode 3 render is
		// switched off first.
		paint.setFakeBoldText(false);

		Bitmap bitmap = Bitmap.createBitmap(bounds[0], bounds[1], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setTextSize(textSize);

		int xpos = 0;
		int ypos = 0;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int lh = getLineHeight();

		if (styleMode == 1) {
			// Border text is moved one pixel right (and down at each ypos) so the -1 offset copies
			// stay inside the bitmap; measure() added 2 pixels for this.
			xpos += 1;
		}

		int lineThickness = 0;
		int lineY = fm.descent - fm.ascent;
		// The bar's bottom edge is one font height into the line, clamped to lh - 1 when the line
		// height is not larger, so the bar stays within its line's band.
		if (lh <= lineY) { lineY = lh - 1; }
		if (thickness <= 0) { lineThickness = textSize / 15; } else { lineThickness = thickness; }

		for (int i = 0; i < lines.size(); i++) {
			// --- effect pass ---
			if (styleMode > 0) {
				ypos = i * lh - fm.ascent;
				if (styleMode == 1) ypos++;
				paint.setColor(effectColor);

				if (styleMode == 1) {
					if (letterSpacing > 0) {
						String row = "";
						int penX = xpos;
						for (int k = 0; k < lines.get(i).length(); k++) {
							String letter = lines.get(i).charAt(k) + "";
							canvas.drawText(letter, penX - 1, ypos - 1, paint);
							canvas.drawText(letter, penX + 1, ypos - 1, paint);
							canvas.drawText(letter, penX - 1, ypos + 1, paint);
							canvas.drawText(letter, penX + 1, ypos + 1, paint);
							row = row + letter;
							// The pen advances to the measured width of the whole prefix plus one
							// spacing per drawn letter. Example: prefix "ab" is 22 wide and
							// spacing is 3, so after k = 1 the pen is at xpos + 28.
							penX = (int) paint.measureText(row) + letterSpacing * (k + 1) + xpos;
						}
					} else {
						canvas.drawText(lines.get(i), xpos - 1, ypos - 1, paint);
						canvas.drawText(lines.get(i), xpos + 1, ypos - 1, paint);
						canvas.drawText(lines.get(i), xpos - 1, ypos + 1, paint);
						canvas.drawText(lines.get(i), xpos + 1, ypos + 1, paint);
					}
				} else if (styleMode == 2) {
					if (letterSpacing > 0) {
						String row = "";
						int penX = xpos;
						for (int k = 0; k < lines.get(i).length(); k++) {
							String letter = lines.get(i).charAt(k) + "";
							canvas.drawText(letter, penX + 1, ypos + 1, paint);
							row = row + letter;
							penX = (int) paint.measureText(row) + letterSpacing * (k + 1) + xpos;
						}
					} else {
						canvas.drawText(lines.get(i), xpos + 1, ypos + 1, paint);
					}
				}
			}

			// --- main text pass ---
			ypos = i * lh - fm.ascent;
			if (styleMode == 1) ypos += 1;

			if (styleMode == 3) {
				// Fake bold stays on for the remaining lines and is reset only at the start of the
				// next render.
				paint.setFakeBoldText(true);
			} else if (styleMode == 4) {
				paint.setColor(effectColor);
				canvas.drawRect(0, i * lh + lineY - lineThickness,
					bounds[0], i * lh + lineY, paint);
			}

			paint.setColor(textColor);
			if (letterSpacing > 0) {
				String strbuf = "";
				int penX = xpos;
				for (int k = 0; k < lines.get(i).length(); k++) {
					String letter = lines.get(i).charAt(k) + "";
					canvas.drawText(letter, penX, ypos, paint);
					strbuf = strbuf + letter;
					penX = (int) paint.measureText(strbuf) + letterSpacing * (k + 1) + xpos;
				}
			} else {
				canvas.drawText(lines.get(i), xpos, ypos, paint);
			}
		}

		// The node takes the bitmap's size, so its quad matches the rendered text pixel for pixel.
		width = bounds[0];
		height = bounds[1];

		if (texture != null) {
			// The previous texture's GL object is deleted before the reference is replaced.
			GlRenderer.getInstance().deleteTexture(texture.textureId);
		}
		texture = Texture.fromBitmap(bitmap);

		updateTexCoords(orientation);
		markDirty();
		meshDirty = false;
	}

	/**
	 * Empty text drops the previous texture and mesh, so nothing is drawn.
	 */
	private void refreshMesh() {
		if (!meshDirty) return;
		if (text != null && text.length() > 0) {
			// Picks the typeface bitmap or the glyph mesh path from useBitmapFont.
			if (!useBitmapFont) {
				renderToBitmap();
			} else {
				buildGlyphMesh();
			}
		} else {
			if (texture != null) GlRenderer.getInstance().deleteTexture(texture.textureId);
			texture = null;
			clearBuffers();
			meshDirty = false;
		}
	}

	/**
	 * indexBuffer is kept so its allocation can be reused by the next build.
	 */
	private void clearBuffers() {
		pageIds.clear();
		texCoordBuffers.clear();
		vertexBuffers.clear();
		indexLists.clear();

		effectTexCoords.clear();
		effectVertices.clear();
		effectIndices.clear();
	}

	/**
	 * The typeface path draws one textured quad with the node alpha. The glyph path draws one call
	 * per page, with every effect pass before any main pass so the text lies on top. textColor is
	 * passed as a tint at draw time, so changing it needs no rebuild.
	 */
	private void drawGlyphs() {
		if (!useBitmapFont) {
			if (texture != null) {
				GlRenderer.getInstance().drawTexturedQuad(
					texture,
					getVertices(),
					getTexCoords(),
					alpha, null, null, null
				);
			}
		} else {
			BitmapFont font = Engine.defaultBitmapFont;
			if (bitmapFont != null) font = bitmapFont;
			if (font == null || !font.isLoaded()) return;

			int count = 0;
			if (pageIds != null) count = pageIds.size();

			if (styleMode > 0) {
				for (byte i = 0; i < count; i++) {
					int len = effectIndices.get(i).length;
					GlUtil.getUtil().putIndices(indexBuffer, effectIndices.get(i));
					GlRenderer.getInstance().drawTintedQuad(
						font.getTextureId(pageIds.get(i)),
						effectVertices.get(i),
						effectTexCoords.get(i),
						effectColor,
						indexBuffer,
						len
					);
				}
			}

			for (byte i = 0; i < count; i++) {
				int len = indexLists.get(i).length;
				GlUtil.getUtil().putIndices(indexBuffer, indexLists.get(i));
				GlRenderer.getInstance().drawTintedQuad(
					font.getTextureId(pageIds.get(i)),
					vertexBuffers.get(i),
					texCoordBuffers.get(i),
					textColor,
					indexBuffer,
					len
				);
			}
		}
	}

	/**
	 * Order of precedence: an explicit lineHeight, then the bitmap font's line height, then the
	 * typeface's descent minus ascent at textSize, otherwise 0. It also sets the shared Paint's
	 * text size.
	 */
	private int getLineHeight() {
		if (lineHeight != 0) return lineHeight;

		if (useBitmapFont && (bitmapFont != null || Engine.defaultBitmapFont != null)) {
			BitmapFont f = (bitmapFont != null) ? bitmapFont : Engine.defaultBitmapFont;
			return f.getLineHeight();
		} else if (systemFont != null && systemFont.isLoaded()) {
			Paint p = systemFont.getPaint();
			p.setTextSize(textSize);
			Paint.FontMetricsInt fm = p.getFontMetricsInt();
			return fm.descent - fm.ascent;
		}
		return 0;
	}

	/**
	 * Adds one letterSpacing per gap between characters. Example: "abc" measuring 30 with spacing
	 * 4 returns 38. With no usable font the base width stays 0.
	 */
	private int measureWidth(String line) {
		int w = 0;

		if (useBitmapFont && (bitmapFont != null || Engine.defaultBitmapFont != null)) {
			BitmapFont f = (bitmapFont != null) ? bitmapFont : Engine.defaultBitmapFont;
			w = f.measureWidth(line);
		} else if (systemFont != null && systemFont.isLoaded()) {
			Paint p = systemFont.getPaint();
			p.setTextSize(textSize);
			w = (int) p.measureText(line);
		}

		if (letterSpacing > 0 && line.length() > 1) {
			w += (line.length() - 1) * letterSpacing;
		}
		return w;
	}

	/**
	 * Writes vertex positions for the glyphs counted by buildGlyphMesh. The origin comes from
	 * getBounds x and y, and its width and height act as scale factors on each glyph's advance and
	 * height. The pen starts at the line's left edge and moves by the scaled advance plus
	 * extraSpacing.
	 */
	private void layoutGlyphs() {
		// No pages means the mesh has not been built yet, so there is nothing to place.
		if (lines == null || pageIds.size() <= 0) return;

		BitmapFont font = Engine.defaultBitmapFont;
		if (bitmapFont != null) font = bitmapFont;
		if (font == null || !font.isLoaded()) return;

		Bounds box = getBounds();
		float baseX = box.x;
		float baseY = box.y;
		float sx = box.width;
		float sy = box.height;

		Texture atlas = null;
		if (parent != null) {
			atlas = parent.getTexture();
		}

		// Truncated to an int: spacing 3 at scale 1.5 gives 4.
		int extraSpacing = (int) (letterSpacing * sx);

		int totalPages = pageIds.size();
		int[] counters = new int[totalPages];

		float[] rect = new float[4];

		// This is the target size passed to writeQuad: the parent's texture when drawing into it,
		// otherwise the scaled screen. It matches the viewport set in draw.
		int atlasW = Engine.scaledWidth;
		int atlasH = Engine.scaledHeight;
		if (atlas != null) {
			atlasW = atlas.width;
			atlasH = atlas.height;
		}

		for (int i = 0; i < totalPages; i++) {
			counters[i] = 0;
		}

		for (int i = 0; i < lines.size(); i++) {
			float penX = 0;
			float penY = 0;

			if (styleMode == 1) penX++;

			penX = baseX + penX;
			// Line i starts i line heights below the bounds origin.
			penY = i * getLineHeight() + baseY;

			if (styleMode == 1) penY++;

			for (int j = 0; j < lines.get(i).length(); j++) {
				Glyph glyph = font.glyph(lines.get(i).charAt(j));
				if (glyph == null) continue;

				int idx = pageIds.indexOf(glyph.page);
				if (idx < 0) continue;

				if (styleMode == 1) {
					FloatBuffer eVbuf = effectVertices.get(idx);
					rect[0] = penX - 1;
					rect[1] = rect[0] + glyph.advance * sx;
					rect[2] = penY - 1;
					rect[3] = rect[2] + glyph.height * sy;
					GlUtil.getUtil().writeQuad(eVbuf, counters[idx] * 8 * 4, rect, atlasW, atlasH);

					rect[0] = penX + 1;
					rect[1] = rect[0] + glyph.advance * sx;
					rect[2] = penY - 1;
					rect[3] = rect[2] + glyph.height * sy;
					// Border quads for one glyph sit 8 floats apart starting at counter * 32, in
					// the same order as their indices: up-left, up-right, down-left, down-right.
					GlUtil.getUtil().writeQuad(eVbuf, counters[idx] * 8 * 4 + 8, rect, atlasW, atlasH);

					rect[0] = penX - 1;
					rect[1] = rect[0] + glyph.advance * sx;
					rect[2] = penY + 1;
					rect[3] = rect[2] + glyph.height * sy;
					GlUtil.getUtil().writeQuad(eVbuf, counters[idx] * 8 * 4 + 16, rect, atlasW, atlasH);

					rect[0] = penX + 1;
					rect[1] = rect[0] + glyph.advance * sx;
					rect[2] = penY + 1;
					rect[3] = rect[2] + glyph.height * sy;
					GlUtil.getUtil().writeQuad(eVbuf, counters[idx] * 8 * 4 + 24, rect, atlasW, atlasH);
				} else if (styleMode == 2) {
					FloatBuffer sVbuf = effectVertices.get(idx);
					rect[0] = penX + 1;
					rect[1] = rect[0] + glyph.advance * sx;
					rect[2] = penY + 1;
					rect[3] = rect[2] + glyph.height * sy;
					GlUtil.getUtil().writeQuad(sVbuf, counters[idx] * 8, rect, atlasW, atlasH);
				}

				{
					FloatBuffer mVbuf = vertexBuffers.get(idx);
					rect[0] = penX;
					rect[1] = penX + glyph.advance * sx;
					rect[2] = penY;
					rect[3] = rect[2] + glyph.height * sy;
					GlUtil.getUtil().writeQuad(mVbuf, counters[idx] * 8, rect, atlasW, atlasH);
				}

				counters[idx]++;
				penX += glyph.advance * sx + extraSpacing;
			}
		}

		for (int i = 0; i < totalPages; i++) {
			vertexBuffers.get(i).position(0);
			if (styleMode > 0) {
				effectVertices.get(i).position(0);
			}
		}

		// Clears the inherited dirty flag once every page's vertices are written.
		dirty = false;
	}

	/**
	 * Allocates 2 bytes per short index and only ever grows, so one large text keeps its capacity
	 * for later builds.
	 */
	private void ensureIndexBuffer(int numIndices) {
		if (indexBuffer == null || indexBuffer.capacity() < numIndices) {
			ByteBuffer temp = ByteBuffer.allocateDirect(numIndices * 2);
			temp.order(ByteOrder.nativeOrder());
			indexBuffer = temp.asShortBuffer();
		}
	}

	@Override
	public void setFont(Resource r) {
		if (!enabled) return;
		meshDirty = true;

		useBitmapFont = r == null && defaultUseBitmapFont ? true : false;
		if (r instanceof TypefaceFont) {
			systemFont = (TypefaceFont) r;
		} else if (r instanceof BitmapFont) {
			bitmapFont = (BitmapFont) r;
			useBitmapFont = true;
		} else {
			if (useBitmapFont) return;
			systemFont = Engine.defaultTypefaceFont;
		}
	}

	@Override
	public void setSize(int width, int height) {
		wrapWidth = width;
		fixedHeight = height;
		meshDirty = true;
	}

	@Override
	protected void updateGeometry() {
		if (!useBitmapFont) {
			super.updateGeometry();
		} else {
			layoutGlyphs();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if (lines != null) {
			lines.clear();
			lines = null;
		}

		if (pageIds != null) {
			pageIds.clear();
			pageIds = null;
		}
		if (texCoordBuffers != null) {
			texCoordBuffers.clear();
			texCoordBuffers = null;
		}
		if (vertexBuffers != null) {
			vertexBuffers.clear();
			vertexBuffers = null;
		}
		if (indexLists != null) {
			indexLists.clear();
			indexLists = null;
		}

		if (effectTexCoords != null) {
			effectTexCoords.clear();
			effectTexCoords = null;
		}
		if (effectVertices != null) {
			effectVertices.clear();
			effectVertices = null;
		}
		if (effectIndices != null) {
			effectIndices.clear();
			effectIndices = null;
		}

		indexBuffer = null;
		systemFont = null;
	}

	@Override
	public void draw() {
		if (!isVisible()) return;
		if (alpha <= 0.0f) return;
		if (!isInView()) return;

		float origAlpha = alpha;
		alpha = getWorldAlpha();
		boolean useScissor = parent instanceof SizedGroup
			&& ((SizedGroup) parent).hasFixedSize();
		Texture target = null;
		if (parent != null) {
			target = parent.getTexture();
		}

		if (target != null && target.textureId != -1) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.textureId);
		}
		// The viewport is still set to the target's size when its id is -1 and no framebuffer was
		// bound.
		if (target != null) {
			GLES20.glViewport(0, 0, target.width, target.height);
		}

		if (useScissor) releaseScissor();
		drawGlyphs();
		if (useScissor) flushBatch();

		if (target != null) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glViewport(
				Engine.offsetX, Engine.offsetY,
				(int) (Engine.scaledWidth * Engine.scale),
				(int) (Engine.scaledHeight * Engine.scale)
			);
		}

		alpha = origAlpha;
	}

	@Override
	public void update() {
		refreshMesh();
		super.update();
	}

	/**
	 * Returns {width, height}, and re-wraps lines as a side effect. Height is line height times
	 * line count; width is the widest line. Border adds 2 and shadow 1 to each. Example: two lines
	 * of width 80 and 95 at height 24 with a border give {97, 50}.
	 */
	public int[] measure() {
		int[] ret = {0, 0};
		wrapLines();

		if (lines == null || lines.size() <= 0) return ret;

		int metrics = getLineHeight();
		int lineCount = lines.size();

		ret[1] = metrics * lineCount;
		for (int i = 0; i < lineCount; i++) {
			metrics = measureWidth(lines.get(i));
			if (ret[0] < metrics) {
				ret[0] = metrics;
			}
		}

		if (styleMode == 1) {
			ret[0] += 2;
			ret[1] += 2;
		} else if (styleMode == 2) {
			ret[0] += 1;
			ret[1] += 1;
		}

		return ret;
	}

	public void setLetterSpacing(int letterSpacing) {
		if (this.letterSpacing == letterSpacing) return;
		this.letterSpacing = letterSpacing;
		meshDirty = true;
	}

	/**
	 * Only stores the font; the mesh is rebuilt with it on the next change that sets meshDirty.
	 */
	public void setBitmapFont(BitmapFont font) {
		bitmapFont = font;
	}

	public void setText(String newText) {
		// Unchanged text keeps the current mesh.
		if (text.equals(newText)) return;
		text = newText;
		meshDirty = true;
	}

	/**
	 * The mesh is rebuilt only when at least one of the three values differs.
	 */
	public void setStyle(int styleMode, int effectColor, int thickness) {
		if (this.effectColor == effectColor && this.styleMode == styleMode
			&& this.thickness == thickness) return;

		this.styleMode = styleMode;
		this.effectColor = effectColor;
		this.thickness = thickness;
		meshDirty = true;
	}

	public void setTextColor(int newColor) {
		textColor = newColor;
		// Glyph meshes take the colour as a draw-time tint, so only the typeface bitmap needs
		// repainting.
		if (!useBitmapFont) {
			meshDirty = true;
		}
	}

	@Override
	public int getHeight() {
		int retVal = super.getHeight();

		if (fixedHeight > 0) {
			return fixedHeight;
		} else if (useBitmapFont) {
			int linecount = text.split("\n").length;
			if (bitmapFont != null) {
				if (!bitmapFont.isLoaded()) return retVal;
				return linecount * bitmapFont.getLineHeight();
			} else if (Engine.defaultBitmapFont != null && Engine.defaultBitmapFont.isLoaded()) {
				return linecount * Engine.defaultBitmapFont.getLineHeight();
			}
		}

		return retVal;
	}

	public void setFontMetrics(int size, int lineHeight) {
		// A lineHeight of 0 lets getLineHeight derive it from the font.
		if (this.textSize == size && this.lineHeight == lineHeight) return;
		this.textSize = size;
		this.lineHeight = lineHeight;
		meshDirty = true;
	}

	@Override
	public int getWidth() {
		int retVal = super.getWidth();

		if (wrapWidth > 0) {
			return wrapWidth;
		} else if (useBitmapFont) {
			if (bitmapFont != null) {
				if (!bitmapFont.isLoaded()) return retVal;
				return bitmapFont.measureWidth(text);
			} else if (Engine.defaultBitmapFont != null) {
				if (!Engine.defaultBitmapFont.isLoaded()) return retVal;
				return Engine.defaultBitmapFont.measureWidth(text);
			}
		}

		return retVal;
	}
}
