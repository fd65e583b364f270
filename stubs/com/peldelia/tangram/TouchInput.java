// Stand-in for com.peldelia.tangram.TouchInput of the Tangram map renderer (not served by any registry):
// holds the gesture responders that the map code sets; this stand-in feeds them no touches.
package com.peldelia.tangram;

/**
 * The gesture responders of a map. A responder method returning true means the gesture was handled.
 */
public class TouchInput {

	public interface TapResponder {
		boolean onSingleTapUp(float x, float y);

		boolean onSingleTapConfirmed(float x, float y);
	}

	public interface DoubleTapResponder {
		boolean onDoubleTap(float x, float y);
	}

	public interface LongPressResponder {
		void onLongPress(float x, float y);
	}

	public interface ScaleResponder {
		boolean onScaleBegin();

		boolean onScale(float x, float y, float scale, float velocity);

		boolean onScaleEnd();
	}

	public interface ShoveResponder {
		boolean onShoveBegin();

		boolean onShove(float distance);

		boolean onShoveEnd();
	}

	public interface PanResponder {
		boolean onPanBegin();

		boolean onPan(float startX, float startY, float endX, float endY);

		boolean onPanEnd();

		boolean onFling(float posX, float posY, float velocityX, float velocityY);

		boolean onCancelFling();
	}

	public interface RotateResponder {
		boolean onRotateBegin();

		boolean onRotate(float x, float y, float rotation);

		boolean onRotateEnd();
	}

	TapResponder tapResponder;
	DoubleTapResponder doubleTapResponder;
	LongPressResponder longPressResponder;
	ScaleResponder scaleResponder;
	ShoveResponder shoveResponder;
	PanResponder panResponder;
	RotateResponder rotateResponder;

	TouchInput() {
	}

	/**
	 * Gestures are always enabled in this stand-in.
	 */
	public void setAllGesturesEnabled() {
	}

	public void setTapResponder(TapResponder responder) {
		this.tapResponder = responder;
	}

	public void setDoubleTapResponder(DoubleTapResponder responder) {
		this.doubleTapResponder = responder;
	}

	public void setLongPressResponder(LongPressResponder responder) {
		this.longPressResponder = responder;
	}

	public void setScaleResponder(ScaleResponder responder) {
		this.scaleResponder = responder;
	}

	public void setShoveResponder(ShoveResponder responder) {
		this.shoveResponder = responder;
	}

	public void setPanResponder(PanResponder responder) {
		this.panResponder = responder;
	}

	public void setRotateResponder(RotateResponder responder) {
		this.rotateResponder = responder;
	}
}
