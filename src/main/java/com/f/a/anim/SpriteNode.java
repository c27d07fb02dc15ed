/*
 * A 2D scene node that holds position, size, scale, rotation with a pivot, and alpha, plus four
 * independent tweens (move, scale, rotate, fade) that update advances each frame. runAction starts
 * one tween, starts child actions together, or queues them to run in order. stepActions starts
 * each queued action only when no tween is running. Each tween steps either by a frame count
 * derived from Engine.frameRate or by wall-clock milliseconds, chosen every frame by
 * Engine.useWallClock. World position, scale and alpha compose with the parent only when it is a
 * SizedGroup, while bounds and hit tests add just the scroll offset of a CachedGroup parent.
 */
package com.f.a.anim;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.f.core.Action;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.a.model.Bounds;
import com.f.a.storage.GlUtil;
import com.f.a.touch.TouchListeners;
import com.f.a.touch.TouchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * 针对2d游戏而设计的精灵类
 */
public class SpriteNode {

	/**
	 * Set by markDirty; nothing in this class clears it.
	 */
	protected boolean dirty = false;
	private JsonListener actionCallback;

	private boolean interactive;
	private boolean drawable;

	private TouchListeners listeners;

	private boolean touched;
	private boolean visible;

	protected int height;
	protected int width;

	/**
	 * 坐标属于左上角
	 */
	protected float x, y;

	protected float anchorX, anchorY;// 中心点偏移
	protected float scaleX, scaleY;
	protected float pivotY;// 旋转中心点，按宽高比例；小于0时取中心
	protected float pivotX;

	protected int rotation;
	// 0 draws an axis-aligned quad, 1 the rotated one; update keeps it in step with rotation.
	protected int transformMode;
	protected float alpha;

	public int zOrder;

	private float scaleTargetX, scaleTargetY;// 缩放
	/**
	 * On the frame path these hold the change per frame; on the time path they hold the starting
	 * scale.
	 */
	private float scaleStepX, scaleStepY;
	private int scaleDuration;
	/**
	 * Holds the remaining frame count on the frame path or the start time in milliseconds on the
	 * time path; 0 means the tween has not yet begun stepping.
	 */
	private long scaleElapsed;

	private int moveTargetX, moveTargetY;// 移动
	private float moveCurrentX, moveCurrentY;
	private float moveStepX, moveStepY;
	private int moveDuration;
	private long moveElapsed;

	private float rotationTarget;// 旋转
	private float rotationCurrent;
	/**
	 * Holds the change per frame on the frame path and the starting angle on the time path.
	 */
	private float rotationStep;
	private int rotationDuration;
	private boolean looping;
	private long rotationElapsed;

	private float alphaTarget, alphaStart;// 透明
	private int alphaDuration;
	private long alphaElapsed;

	private Action[] pendingActions;
	/**
	 * Index of the next queued action to start; -1 together with a null array means no sequence is
	 * running.
	 */
	private int actionIndex;

	public int index = -1;
	public TexturedSprite parent = null;
	private JsonListener startCallback, endCallback;

	public SpriteNode() {
		clearListeners();
		initDefaults();
		resetActions();
		actionCallback = null;
		resetMove();
		resetScale();
		resetRotation();
		resetAlpha();

		anchorY = anchorX = 0;
		interactive = drawable = true;
		startCallback = endCallback = null;
	}

	private void startMove(int toX, int toY, int duration) {
		resetMove();
		// Durations are in milliseconds; anything below 1 places the node immediately.
		if (duration < 1) {
			setPosition(toX, toY);
			return;
		}
		moveDuration = duration;
		moveTargetX = toX;
		moveTargetY = toY;
		// On the time-based path the step fields hold the start position, not a per-frame delta.
		// The display position starts there too.
		moveCurrentX = moveStepX = x;
		moveCurrentY = moveStepY = y;
	}

	private void resetActions() {
		actionIndex = -1;
		pendingActions = null;
	}

	private void initDefaults() {
		height = width = 0;
		x = y = 0;
		alpha = 1;
		scaleX = scaleY = 1;
		rotation = 0;
		pivotX = pivotY = -1;
		zOrder = 0;
		setVisible(true);
	}

	private void resetAlpha() {
		alphaElapsed = 0;
		alphaDuration = 0;
		alphaStart = alphaTarget = 0;
	}

	private void resetMove() {
		moveElapsed = 0;
		moveDuration = moveTargetX = moveTargetY = 0;
		moveCurrentX = moveCurrentY = 0;
		moveStepX = moveStepY = 0;
	}

	private void resetRotation() {
		rotationElapsed = 0;
		rotationDuration = 0;
		rotationTarget = rotationStep = 0;
		looping = false;
	}

	private void resetScale() {
		scaleElapsed = 0;
		scaleDuration = 0;
		scaleStepX = scaleStepY = 1;
		scaleTargetX = scaleTargetY = 1;
	}

	private void startRotation(int angle, int duration, float pivotX, float pivotY, boolean relative) {
		resetRotation();
		// A duration of 1 or less sets the angle immediately. Otherwise the relative flag becomes
		// looping, and the pivot is stored straight away so the whole tween turns around it.
		if (duration <= 1) {
			setRotation(angle, pivotX, pivotY);
		} else {
			this.rotationDuration = duration;
			this.rotationTarget = angle;
			this.rotationStep = this.rotation;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.looping = relative;
		}
	}

	private void startScale(float toScaleX, float toScaleY, int duration) {
		resetScale();
		if (duration <= 1) {
			setScale(toScaleX, toScaleY);
		} else {
			scaleDuration = duration;
			scaleTargetX = toScaleX;
			scaleTargetY = toScaleY;
			scaleStepX = this.scaleX;
			scaleStepY = this.scaleY;
		}
	}

	/**
	 * The next queued action starts only once every running animation has ended. The queue is
	 * cleared after the last action starts. A nested sequence puts its children in its place.
	 */
	private void stepActions() {
		if (pendingActions == null || actionIndex < 0)
			return;
		if (pendingActions.length > actionIndex) {
			if (!isAnimating()) {
				Action next = pendingActions[actionIndex++];
				// A nested sequence is spliced in ahead of what remains: [A, S(B,C), D] with S
				// just taken becomes [B,C,D] at index 0. Nothing starts this frame, and B starts
				// on the next update.
				if (next != null && next.type == 5 && next.actions != null) {
					List<Action> queue = new ArrayList<>(Arrays.asList(next.actions));
					queue.addAll(Arrays.asList(pendingActions).subList(actionIndex, pendingActions.length));
					pendingActions = queue.toArray(new Action[0]);
					actionIndex = 0;
					return;
				}
				runAction(next, actionCallback);
				// Clearing the queue after the last start lets update's idle check deliver the
				// callback once the tweens end.
				if (actionIndex >= pendingActions.length)
					resetActions();
			}
		} else {
			resetActions();
		}
	}

	private void startAlpha(float toAlpha, int duration) {
		resetAlpha();
		if (duration <= 1) {
			setAlpha(toAlpha);
		} else {
			alphaDuration = duration;
			alphaStart = alpha;
			alphaTarget = toAlpha;
		}
	}

	private void stepAlpha() {
		if (alphaDuration <= 0)
			return;
		// The wall-clock path is used while Engine.useWallClock is set and the frame-count path
		// otherwise. Each path reads the elapsed field in its own way.
		if (Engine.useWallClock) {
			stepAlphaTime();
		} else {
			stepAlphaFrames();
		}
	}

	private void stepAlphaFrames() {
		if (alphaDuration <= 0)
			return;
		if (alphaElapsed == 0) {
			// N frames needed to complete the action
			alphaElapsed = (alphaDuration * Engine.frameRate) / 1000;
			// alpha change per frame, it is a float fraction
			alphaStart = ((alphaTarget - alpha)) / alphaElapsed;
		}
		// The last frame snaps to the target, so float rounding in the per-frame steps does not
		// remain.
		if ((--alphaElapsed) <= 0) {
			alpha = alphaTarget;
			resetAlpha();
		} else {
			alpha += alphaStart;
		}
		invalidate();
	}

	private void stepAlphaTime() {
		if (alphaDuration <= 0)
			return;
		if (alphaElapsed == 0) {
			alphaElapsed = System.currentTimeMillis();
		}
		int elapsed = (int) (System.currentTimeMillis() - alphaElapsed);
		if (elapsed >= alphaDuration) {
			alpha = alphaTarget;
			resetAlpha();
		} else {
			// Linear: from 0 to 1 over 400 ms, 100 ms elapsed gives 0.25.
			alpha = (alphaStart + ((alphaTarget - alphaStart) * elapsed) / alphaDuration);
		}
		invalidate();
	}

	private void stepMove() {
		if (moveDuration <= 0)
			return;
		if (Engine.useWallClock) {
			stepMoveTime();
		} else {
			stepMoveFrames();
		}
	}

	private void stepMoveFrames() {
		if (moveDuration <= 0)
			return;
		if (moveElapsed == 0) {
			// N frames needed to complete the action
			moveElapsed = (moveDuration * Engine.frameRate) / 1000;
			// pixel increase per frame, it is a float fraction
			moveStepX = ((moveTargetX - x) / moveElapsed);
			moveStepY = ((moveTargetY - y) / moveElapsed);
			// The float position collects fractional steps while x and y are truncated: 10 px over
			// 30 frames adds 0.333 each frame, so x moves 1 px about every third frame.
			moveCurrentX = x;
			moveCurrentY = y;
		}
		if ((--moveElapsed) <= 0) {
			x = moveTargetX;
			y = moveTargetY;
			resetMove();
		} else {
			moveCurrentX = moveCurrentX + moveStepX;
			moveCurrentY = moveCurrentY + moveStepY;
			x = (int) moveCurrentX;
			y = (int) moveCurrentY;
		}
		markDirty();
	}

	private void stepMoveTime() {
		if (moveDuration <= 0)
			return;
		if (moveElapsed == 0) {
			moveElapsed = System.currentTimeMillis();
		}
		int elapsed = (int) (System.currentTimeMillis() - moveElapsed);
		if (elapsed >= moveDuration) {
			x = moveTargetX;
			y = moveTargetY;
			resetMove();
		} else {
			// From a start of 0 to 100 over 1000 ms, 250 ms elapsed gives 25.
			moveCurrentX = moveStepX + (moveTargetX - moveStepX) * elapsed / moveDuration;
			moveCurrentY = moveStepY + (moveTargetY - moveStepY) * elapsed / moveDuration;
			x = (int) moveCurrentX;
			y = (int) moveCurrentY;
		}
		markDirty();
	}

	private void stepRotation() {
		if (rotationDuration <= 0)
			return;
		if (Engine.useWallClock) {
			stepRotationTime();
		} else {
			stepRotationFrames();
		}
	}

	private void stepRotationFrames() {
		if (rotationDuration <= 0)
			return;
		if (rotationElapsed == 0) {
			// N frames needed to complete the action
			rotationElapsed = (rotationDuration * Engine.frameRate) / 1000;
			// rotation increase per frame, it is a float
			// fraction
			rotationStep = ((rotationTarget - rotation)) / rotationElapsed;
			rotationCurrent = rotation;
		}
		if ((--rotationElapsed) <= 0) {
			// When looping, the frame count is refilled and the angle carries on from where it is,
			// so the node keeps turning by the same step each frame.
			if (looping) {
				// 循环动画
				rotationElapsed = (rotationDuration * Engine.frameRate) / 1000;
			} else {
				rotation = (int) rotationTarget;
				resetRotation();
			}
			rotationCurrent = rotation;
		} else {
			rotationCurrent += rotationStep;
			rotation = (int) rotationCurrent;
		}
		markDirty();
	}

	private void stepRotationTime() {
		if (rotationDuration <= 0)
			return;
		if (rotationElapsed == 0) {
			rotationElapsed = System.currentTimeMillis();
		}
		int elapsed = (int) (System.currentTimeMillis() - rotationElapsed);
		if (elapsed >= rotationDuration) {
			if (looping) {
				rotation = (int) rotationStep;// restart from the initial angle
				rotationElapsed = System.currentTimeMillis();
			} else {
				rotation = (int) this.rotationTarget;
				resetRotation();
			}
			rotationCurrent = rotation;
		} else {
			// From 0 to 90 over 600 ms, 200 ms elapsed gives 30.
			rotationCurrent = rotationStep + (rotationTarget - rotationStep) * elapsed / rotationDuration;
			rotation = (int) rotationCurrent;
		}
		markDirty();
	}

	private void stepScale() {
		if (scaleDuration <= 0)
			return;
		if (Engine.useWallClock) {
			stepScaleTime();
		} else {
			stepScaleFrames();
		}
	}

	private void stepScaleFrames() {
		if (scaleDuration <= 0)
			return;
		if (scaleElapsed == 0) {
			// N frames needed to complete the action
			scaleElapsed = (scaleDuration * Engine.frameRate) / 1000;
			// scale increase per frame, it is a float
			// fraction
			scaleStepX = ((scaleTargetX - scaleX)) / scaleElapsed;
			scaleStepY = ((scaleTargetY - scaleY)) / scaleElapsed;
		}
		if ((--scaleElapsed) <= 0) {
			scaleX = scaleTargetX;
			scaleY = scaleTargetY;
			resetScale();
		} else {
			scaleX = scaleX + scaleStepX;
			scaleY = scaleY + scaleStepY;
		}
		markDirty();
	}

	private void stepScaleTime() {
		if (scaleDuration <= 0)
			return;
		if (scaleElapsed == 0) {
			scaleElapsed = System.currentTimeMillis();
		}
		int elapsed = (int) (System.currentTimeMillis() - scaleElapsed);
		if (elapsed >= scaleDuration) {
			scaleX = scaleTargetX;
			scaleY = scaleTargetY;
			resetScale();
		} else {
			scaleX = scaleStepX + (scaleTargetX - scaleStepX) * elapsed / scaleDuration;
			scaleY = scaleStepY + (scaleTargetY - scaleStepY) * elapsed / scaleDuration;
		}
		markDirty();
	}

	public boolean isAnimating() {
		// Only the four tweens count; a sequence waiting between steps is not counted.
		return moveDuration > 0 || scaleDuration > 0 || rotationDuration > 0 || alphaDuration > 0;
	}

	public boolean isDrawable() {
		return drawable;
	}

	public boolean isTouched() {
		return touched;
	}

	public boolean isVisible() {
		return visible;
	}

	public void removeListener(TouchType type, V8Function callback) {
		if (listeners == null)
			return;
		// The whole listener set is dropped when its removeListener returns 0.
		if (listeners.removeListener(type, callback) == 0)
			listeners = null;
	}

	public void runAction(Action action, JsonListener callback) {
		if (action == null)
			return;
		// Every call replaces the completion callback, including calls with an unknown type, which
		// do nothing else.
		this.actionCallback = callback;
		Action[] children = action.actions;
		switch (action.type) {
		case 0:// move
			startMove((int) action.targetX, (int) action.targetY, action.duration);
			break;
		case 1:// scale
			startScale(action.targetX, action.targetY, action.duration);
			break;
		case 2:// rotate
			startRotation(action.angle, action.duration, action.targetX, action.targetY, action.loop);
			break;
		case 3:// fade
			startAlpha(action.opacity, action.duration);
			break;
		case 4:// run children together
			// Children start in the same frame. A later child of the same kind replaces an earlier
			// one, because each start resets its own tween.
			if (children != null)
				for (int i = 0; i < children.length; i++)
					runAction(children[i], actionCallback);
			break;
		case 5:// run children one after another
			if (children != null) {
				// All tweens and any earlier sequence stop first. The first child starts on the
				// next update through stepActions.
				resetAll();
				pendingActions = children;
				actionIndex = 0;
			}
			break;
		}

	}

	public void setAnchor(float x, float y) {
		this.anchorX = x;
		this.anchorY = y;
		this.markDirty();
	}

	public void setCallbacks(JsonListener onStart, JsonListener onEnd) {
		this.startCallback = onStart;
		this.endCallback = onEnd;
	}

	public void setDrawable(boolean drawable) {
		this.drawable = drawable;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
		invalidate();
	}

	public void setPosition(float x, float y) {
		// A running move is not stopped; its next step overwrites x and y.
		if (this.x == x && this.y == y)
			return;
		this.x = x;
		this.y = y;
		markDirty();
	}

	public void setRotation(int angle, float pivotX, float pivotY) {
		if (this.rotation == angle && this.pivotX == pivotX && this.pivotY == pivotY)
			return;
		this.rotation = angle;
		// Keeping rotationCurrent in step makes getDisplayRotation match the new angle.
		this.rotationCurrent = angle;
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		markDirty();
	}

	public void setSize(int width, int height) {
		if (this.width == width && this.height == height)
			return;
		this.width = width;
		this.height = height;
		markDirty();
	}

	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
	}

	public void setVisible(boolean visible) {
		// Visibility changes neither mark the node dirty nor invalidate the parent.
		if (visible != this.visible) {
			this.visible = visible;
		}
	}

	public void setScale(float scaleX, float scaleY) {
		if (this.scaleX == scaleX && this.scaleY == scaleY)
			return;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		markDirty();
	}

	public void addListener(TouchType type, V8Function callback, Object ud, V8Object thisObj) {
		if (listeners == null) {
			listeners = new TouchListeners();
		}
		// Registering a listener always makes the node drawable again.
		setDrawable(true);
		listeners.register(type, callback, ud, thisObj);
	}

	public void resetAll() {
		// A running sequence stops too (runAction's sequence case sets its own afterwards).
		resetActions();
		resetMove();
		resetScale();
		resetRotation();
		resetAlpha();
	}

	public void clearListeners() {
		listeners = null;
	}

	public void fireStart() {
		if (this.startCallback != null)
			this.startCallback.onJsonReady(null);
	}

	public void destroy() {
		pendingActions = null;
		actionCallback = null;
		clearListeners();
		// The parent is invalidated before detaching. Only a ContainerNode parent removes the
		// child and has the reference cleared.
		invalidate();
		if (parent instanceof ContainerNode) {
			((ContainerNode) parent).removeChild(this);
			parent = null;
		}
		startCallback = endCallback = null;
	}

	/**
	 * 判断是否触及侦听器
	 */
	public boolean hitTestListeners(TouchType type, int x, int y) {
		// Gives false when no listeners are registered.
		return listeners != null ? listeners.fire(type, new Point(x, y)) : false;
	}

	public void draw() {
	}

	public void update() {
		stepActions();
		stepMove();
		stepScale();
		stepRotation();
		stepAlpha();
		// A multiple of 360, such as 720, uses the axis-aligned mode.
		transformMode = rotation % 360 != 0 ? 1 : 0;
		// Once idle, with no sequence step left and a pending callback, the node is queued in
		// Engine.idleSprites, and notifyIdle delivers the callback.
		if (!isAnimating() && pendingActions == null && actionCallback != null)
			Engine.idleSprites.add(this);
	}

	public void notifyIdle() {
		if (!isAnimating() && actionCallback != null) {
			JsonListener c = actionCallback;
			// The callback is cleared before it runs, so a callback that calls runAction with a
			// new callback keeps the new one.
			actionCallback = null;
			c.onJsonReady(null);
		}
	}

	public void fireEnd() {
		if (this.endCallback != null)
			this.endCallback.onJsonReady(null);
	}

	public void invalidate() {
		if (parent != null) {
			parent.invalidate();
			// A CachedGroup parent also has its children marked dirty.
			if (parent instanceof CachedGroup) {
				((CachedGroup) parent).markChildrenDirty();
			}
		}
	}

	public void markDirty() {
		dirty = true;
		invalidate();
	}

	public Bounds getBounds() {
		// Starts from the display position, so a node in mid-move reports its float position.
		float tx = getDisplayX();
		float ty = getDisplayY();
		float nsx = this.scaleX;
		float nsy = this.scaleY;
		if (this.parent == null) {
			// do nothing
		} else if (this.parent instanceof SizedGroup) {
			float psx = parent.getWorldScaleX();
			float psy = parent.getWorldScaleY();
			ContainerNode p = (ContainerNode) this.parent;
			// For example: child x 10, parent scrollX -5, parent world scale 2 and parent world x
			// 100 give (10-5)*2+100 = 110.
			tx = (tx + p.scrollX) * psx + parent.getWorldX();
			ty = (ty + p.scrollY) * psy + parent.getWorldY();
			nsx = scaleX * psx;
			nsy = scaleY * psy;
		} else if (this.parent instanceof CachedGroup) {
			ContainerNode p = (ContainerNode) this.parent;
			tx += p.scrollX;
			ty += p.scrollY;
		}
		return new Bounds(tx, ty, nsx, nsy);
	}

	public float getDisplayRotation() {
		// rotation/360 is integer division: rotationCurrent 400.7 with rotation 400 gives 40.7.
		// Negative angles above -360 stay as they are.
		return rotationCurrent - (rotation / 360) * 360;// strip whole turns
	}

	public float getWorldX() {
		float res = this.x;
		if (this.parent instanceof SizedGroup) {
			// This recurses up through each SizedGroup ancestor, and stops at the first parent of
			// another type.
			res = (res + ((ContainerNode) this.parent).scrollX) * parent.getWorldScaleX() + parent.getWorldX();
		}
		return res;
	}

	public float getWorldY() {
		float res = this.y;
		if (this.parent instanceof SizedGroup) {
			res = (res + ((ContainerNode) this.parent).scrollY) * parent.getWorldScaleY() + parent.getWorldY();
		}
		return res;
	}

	public List<SpriteNode> getChildren() {
		// A plain node has no children and returns null, not an empty list.
		return null;
	}

	public int getHeight() {
		return height;
	}

	public float getDisplayX() {
		float res = this.x;
		// During a move this returns the untruncated float position.
		if (moveDuration > 0) {
			res = moveCurrentX;
		}
		return res;
	}

	public float getDisplayY() {
		float res = this.y;
		if (moveDuration > 0) {
			res = moveCurrentY;
		}
		return res;
	}

	public float getWorldAlpha() {
		float res = this.alpha;
		if (this.parent instanceof SizedGroup)
			res *= parent.getWorldAlpha();
		return res;
	}

	public Bounds getRect() {
		return new Bounds(this.x, this.y, this.scaleX, this.scaleY);
	}

	public float getWorldScaleX() {
		float res = this.scaleX;
		if (this.parent instanceof SizedGroup)
			res *= parent.getWorldScaleX();
		return res;

	}

	public float getWorldScaleY() {
		float res = this.scaleY;
		if (this.parent instanceof SizedGroup)
			res *= parent.getWorldScaleY();
		return res;

	}

	public int getWidth() {
		return width;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public boolean hitTest(int pointX, int pointY) {
		float touchX = pointX, touchY = pointY;
		float nX = x, nY = y, nScaleX = scaleX, nScaleY = scaleY;
		int w = getWidth(), h = getHeight();
		if (this.parent instanceof SizedGroup) {
			float psx = parent.getWorldScaleX();
			float psy = parent.getWorldScaleY();
			ContainerNode p = (ContainerNode) this.parent;
			nX = (nX + p.scrollX) * psx + parent.getWorldX();
			nY = (nY + p.scrollY) * psy + parent.getWorldY();
			nScaleX *= psx;
			nScaleY *= psy;
		} else if (this.parent instanceof CachedGroup) {
			nX += ((ContainerNode) this.parent).scrollX;
			nY += ((ContainerNode) this.parent).scrollY;
		}
		if (anchorX != 0 || anchorY != 0) {
			// The anchor shifts the box by its fraction of the scaled size: width 100, anchorX 0.5
			// and scale 1 move the left edge 50 left of x.
			nX -= width * anchorX * nScaleX;
			nY -= height * anchorY * nScaleY;
		}
		if (rotation % 360 != 0) {
			// rotate the touch point back around the pivot
			float a = getDisplayRotation();
			float px = (nX + w * nScaleX / 2);
			float py = (nY + h * nScaleY / 2);
			// If either pivot is non-negative, both pivots are read as fractions of the scaled
			// size; otherwise the centre is used.
			if (pivotX >= 0 || pivotY >= 0) {
				px = nX + pivotX * w * nScaleX;
				py = nY + pivotY * h * nScaleY;
			}
			// The rotated X is held in tx so the Y rotation still uses the original touch X.
			float tx = GlUtil.getInstance().rotatePointX(touchX, touchY, px, py, (-a));
			touchY = GlUtil.getInstance().rotatePointY(touchX, touchY, px, py, (-a));
			touchX = tx;
		}
		// The edges count as inside.
		return (nX <= touchX && nX + w * nScaleX >= touchX//
				&& nY <= touchY && nY + h * nScaleY >= touchY);
	}
}
