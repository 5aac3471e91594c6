/*
 * A panel centered on screen that owns a list of child actors: a score view, a count view and at
 * most one button. It updates its children after itself and draws them above itself. Touches and
 * presses go only through the button, so hitTest and press return false until setButton is called.
 * setScore and setCount choose frames of the two views, and showButton swaps the button's listener
 * and shows the panel.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;

public class DialogPanel extends ClickableSprite {
	private ClickableSprite button;
	private AnimatedSprite scoreView;
	private AnimatedSprite countView;
	private int offsetY;
	private ArrayList<Actor> children = new ArrayList<Actor>();

	public DialogPanel(GameContext context, Bitmap bitmap, Vector2 position, float sx, float sy, float swidth, float sheight, int stage, int frame) {
		super(context, bitmap, position, sx, sy, swidth, sheight, stage, frame);
		
		// Centers the panel: on a 1080-pixel-wide screen a 400-wide panel gets x = 540 - 200 =
		// 340.
		this.setPosition(context.getWidth()/2 - this.getWidth()/2, context.getHeight()/2 - this.getHeight()/2);

		createViews(context, bitmap);
	}

	private void createViews(GameContext game, Bitmap bitmap) {
		this.scoreView = AnimatedSprite.create(game, bitmap, Vector2.zero(), 542, 0, 380, 68, 4, 1);
		// offsetY is 0 here, so the score view sits 20 pixels below the panel's top edge.
		this.scoreView.setPosition(Vector2.at(this.getX() + this.getWidth()/2 - this.scoreView.getWidth()/2, this.getY() + this.offsetY + 20));
		addChild(this.scoreView);

		this.countView = AnimatedSprite.create(game, bitmap, Vector2.zero(), 0, 702, 108, 74, 5);
		this.countView.setPosition(Vector2.at(this.getX() + this.getWidth()/2 - this.countView.getWidth()/2, this.getY() + this.getHeight()/2 - this.countView.getHeight()/2));
		addChild(this.countView);
	}

	@Override
	public void update(long delta) {
		super.update(delta);

		for ( Actor actor : this.children ) {
			actor.update(delta);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// A hidden panel returns before super.draw and draws none of its children, though update
		// still advances them.
		if (!this.isVisible()) {
			return;
		}

		super.draw(canvas);

		for ( Actor actor : this.children ) {
			actor.draw(canvas);
		}
	}

	public void addChild(Actor actor) {
		this.children.add(actor);
	}

	public void setButton(ClickableSprite button, ClickableSprite.ClickListener listener) {
		// The old button is removed so only one button is ever updated, drawn and hit-tested.
		if (this.button != null) {
			removeChild(this.button);
		}

		this.button = button;
		this.button.setListener(listener);
		// Centers the button horizontally with its bottom 20 pixels above the panel's bottom edge.
		button.setPosition(Vector2.at(this.getX() + this.getWidth()/2 - button.getWidth()/2, this.getY() + this.getHeight() - button.getHeight() - 20));

		addChild(button);
	}

	@Override
	public boolean hitTest(TouchSource.TouchEvent event) {
		return this.button != null && this.button.hitTest(event);
	}
	
	public void removeChild(Actor child) {
		this.children.remove(child);
	}

	public void showButton(ClickableSprite.ClickListener listener) {
		// Requires setButton to have been called first.
		this.button.setListener(listener);
		this.show();
	}

	@Override
	public boolean press() {
		return this.button != null && this.button.press();
	}

	public void setScore(int frame) {
		this.scoreView.setFrame(frame);
	}

	public void setCount(int frame) {
		this.countView.setFrame(frame);
	}
}
