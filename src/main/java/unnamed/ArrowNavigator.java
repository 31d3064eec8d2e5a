/*
 * Draws a five-button direction pad (left, up, right, down, middle) on a canvas and turns pointer
 * input into selection codes: -3 left, -1 up, -4 right, -2 down, -5 middle. The constructor loads
 * the images and calls layout, which fills positions; paint reads positions and selected. pressAt,
 * dragTo and release share selected and repeatWatch. A hit reports its code through
 * IntCallback.onChange with action 0, or 2 while a watch is already running, and starts a
 * PointerWatch; release stops it and reports action 1. The canvas passed in must implement
 * IntCallback, or the casts throw on a hit.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ArrowNavigator {
	Image images[] = new Image[10];
	/**
	 * Top-left x,y pairs in the order left (0-1), up (2-3), right (4-5), down (6-7), middle (8-9).
	 */
	int positions[] = new int[10];
	int imageSize;
	int selected = 0;
	Graphics graphics;
	Canvas canvas;
	int lastX;
	int lastY;
	int marginX;
	int marginY;
	PointerWatch repeatWatch;

	public ArrowNavigator(Canvas canvas, int width, int height, int marginX, int marginY) {
		try {
			this.canvas = canvas;
			this.images[0] = Image.createImage("/Arrow.png");
			this.imageSize = this.images[0].getWidth();
			// The other arrow directions are rotated copies of the first one.
			this.images[1] = Image.createImage(this.images[0], 0, 0, this.imageSize, this.imageSize, 5);
			// Transform 5 is Sprite.TRANS_ROT90, so each copy is a quarter turn of the previous
			// one; the unrotated image is drawn as the left arrow.
			this.images[2] = Image.createImage(this.images[1], 0, 0, this.imageSize, this.imageSize, 5);
			this.images[3] = Image.createImage(this.images[2], 0, 0, this.imageSize, this.imageSize, 5);
			this.images[4] = Image.createImage("/ArrowSel.png");
			this.images[5] = Image.createImage(this.images[4], 0, 0, this.imageSize, this.imageSize, 5);
			this.images[6] = Image.createImage(this.images[5], 0, 0, this.imageSize, this.imageSize, 5);
			this.images[7] = Image.createImage(this.images[6], 0, 0, this.imageSize, this.imageSize, 5);
			this.images[8] = Image.createImage("/Mid.png");
			this.images[9] = Image.createImage("/MidSel.png");
			this.marginX = marginX;
			this.marginY = marginY;
			this.layout(width, height);
		} catch (Exception e) {
			// A failure is only printed: images after the failing one stay null and layout is
			// skipped, leaving every position at zero.
			System.out.println(e);
		}

	}

	public void paint(Graphics g) {
		Image left = null;
		Image up = null;
		Image right = null;
		Image down = null;
		Image middle = null;
		if(this.selected == -3) {
			left = this.images[4];
		} else {
			left = this.images[0];
		}

		if(this.selected == -1) {
			up = this.images[5];
		} else {
			up = this.images[1];
		}

		if(this.selected == -4) {
			right = this.images[6];
		} else {
			right = this.images[2];
		}

		if(this.selected == -2) {
			down = this.images[7];
		} else {
			down = this.images[3];
		}

		if(this.selected == -5) {
			middle = this.images[9];
		} else {
			middle = this.images[8];
		}

		g.drawImage(left, this.positions[0], this.positions[1], 0);
		g.drawImage(up, this.positions[2], this.positions[3], 0);
		g.drawImage(right, this.positions[4], this.positions[5], 0);
		g.drawImage(down, this.positions[6], this.positions[7], 0);
		g.drawImage(middle, this.positions[8], this.positions[9], 0);
	}

	public void pressAt(int x, int y) {
		this.selected = 0;
		this.lastX = x;
		this.lastY = y;
		boolean hit = false;
		int action = this.repeatWatch != null?2:0;
		// Left, right and middle share one row, so the row test comes first; otherwise the up/down
		// column is tried.
		if(y >= this.positions[1] && y <= this.positions[1] + this.imageSize) {
			if(x >= this.positions[0] && x <= this.positions[0] + this.imageSize) {
				hit = true;
				((IntCallback)this.canvas).onChange(action, this.selected = -3);
			} else if(x >= this.positions[4] && x <= this.positions[4] + this.imageSize) {
				hit = true;
				((IntCallback)this.canvas).onChange(action, this.selected = -4);
			} else if(x >= this.positions[8] && x < this.positions[8] + this.imageSize) {
				hit = true;
				((IntCallback)this.canvas).onChange(action, this.selected = -5);
			}
		} else if(x >= this.positions[2] && x <= this.positions[2] + this.imageSize) {
			if(y >= this.positions[3] && y <= this.positions[3] + this.imageSize) {
				hit = true;
				((IntCallback)this.canvas).onChange(action, this.selected = -1);
			} else if(y >= this.positions[7] && y <= this.positions[7] + this.imageSize) {
				hit = true;
				((IntCallback)this.canvas).onChange(action, this.selected = -2);
			}
		}

		this.canvas.repaint();
		// A miss stops and drops the watch without reporting action 1; a hit with a watch already
		// running keeps that watch.
		if(!hit && this.repeatWatch != null) {
			this.repeatWatch.stopped = true;
			this.repeatWatch.interrupt();
			this.repeatWatch = null;
		} else if(hit && this.repeatWatch == null) {
			this.repeatWatch = new PointerWatch(this);
			this.repeatWatch.start();
		}

	}

	// Leaving the pressed button releases it.
	public void dragTo(int x, int y) {
		if(this.repeatWatch != null) {
			// Each clause tests the pressed button's own bounds: row buttons by y against
			// positions[1], column buttons by x against positions[2], each arrow also along its
			// other axis, and the middle on both.
			if((this.selected == -3 || this.selected == -4 || this.selected == -5) && (y < this.positions[1] || y > this.positions[1] + this.imageSize) || (this.selected == -1 || this.selected == -2 || this.selected == -5) && (x < this.positions[2] || x > this.positions[2] + this.imageSize) || this.selected == -3 && (x < this.positions[0] || x > this.positions[0] + this.imageSize) || this.selected == -4 && (x < this.positions[4] || x > this.positions[4] + this.imageSize) || this.selected == -1 && (y < this.positions[3] || y > this.positions[3] + this.imageSize) || this.selected == -2 && (y < this.positions[7] || y > this.positions[7] + this.imageSize)) {
				this.release(x, y);
			}
		} else {
			this.pressAt(x, y);
		}

	}

	public void release(int x, int y) {
		// Action 1 is reported only when a live watch is stopped here; otherwise the selection is
		// just cleared.
		if(this.repeatWatch != null && !this.repeatWatch.stopped) {
			this.repeatWatch.stopped = true;
			this.repeatWatch.interrupt();
			this.repeatWatch = null;
			((IntCallback)this.canvas).onChange(1, this.selected);
		}

		this.selected = 0;
		this.canvas.repaint();
	}

	public void layout(int width, int height) {
		this.positions[0] = this.marginX;
		this.positions[3] = this.marginY;
		// Example: width 100, height 80, imageSize 20 and margins 0 give left (0,30), up (40,0),
		// right (80,30), down (40,60) and middle (40,30).
		this.positions[9] = this.positions[1] = this.positions[5] = height / 2 - this.imageSize / 2 + this.marginY;
		this.positions[8] = this.positions[6] = this.positions[2] = width / 2 - this.imageSize / 2 + this.marginX;
		this.positions[7] = height - this.imageSize + this.marginY;
		this.positions[4] = width - this.imageSize + this.marginX;
	}
}
