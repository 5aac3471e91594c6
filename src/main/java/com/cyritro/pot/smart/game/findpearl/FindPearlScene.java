/*
 * Runs a cup-shuffle game: a pearl is marked under one of several cups, the cups are swapped in
 * pairs, and the player taps the cup they think holds it. The stage-1 button leads through
 * startGame, prepareRound, playIntro, beginSpawn, spawnCups, highlightCup and revealCup, most of
 * them started from the previous step's tween callback, until showRoundFailed opens the choice. A
 * tap then goes through selectCup to finishRound and the info panel. The state2 field gates which
 * taps count, and the inner CardDeck keeps one badge cup for each entry of the values given to
 * setRound.
 */
package com.cyritro.pot.smart.game.findpearl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.game.findpearl.Tween.Callback;
import com.cyritro.smart.common.util.CommonAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FindPearlScene extends Scene implements ClickableSprite.ClickListener, Tween.Callback {
	public interface SceneListener {
		public void onRoundSet(int round, int correctIndex);
		public void onScore(int round);
		public void onGameEnd();
		public void onMenuOpen();
		public void onPause();
		public void onStart();
	}

	private Bitmap pearlImage;
	private Bitmap buttonImage;
	private Bitmap backgroundImage;

	/**
	 * Cups of the current shuffle in spawn order; a cup's list position, not its screen position,
	 * is the index that setStage and revealCup use.
	 */
	private ArrayList<StageSprite> cups = new ArrayList<StageSprite>();

	private Actor board;
	private ClickableSprite leftButton;
	private ClickableSprite rightButton;
	private CounterSprite counterView;

	private Random random = new Random();

	private DoubleButton menu;
	private Context context;
	private AnimatedSprite choiceBar;
	private DialogPanel infoPanel;

	private int moveCount = 0;
	private int moveDuration = 200;
	private int muffinCount = 0;

	/**
	 * selectCup acts only in CHOICE, and the start button acts only in INTRO or CHOICED.
	 */
	private GameState state2 = GameState.INTRO;

	private CardDeck deck;
	private int roundCount = 0;
	/**
	 * Replays started from CHOICED since the last reset; onClick compares it with roundCount.
	 */
	private int retries = 0;
	
	private SceneListener listener;

	/**
	 * One entry is drawn at random in beginSpawn: of the 24 entries, 11 are 4, 8 are 5 and 5 are
	 * 3.
	 */
	private final static int[] cardCounts = { 4, 4, 5, 3, 4, 5, 3, 4, 5, 4, 4, 5, 3, 4, 5, 3, 4, 5, 4, 4, 5, 3, 4, 5 };

	public static Scene create(Context context) {
		return new FindPearlScene(context);
	}

	public FindPearlScene(Context context) {
		this.context = context;

		deck = new CardDeck();
	}

	/**
	 * Returns the first cup tagged "pearl", or null if no cup has that tag.
	 */
	private Actor findPearlCup(String tag) {
		for ( Actor actor : cups ) {
			if ( actor.hasTag("pearl") ) {
				return actor;
			}
		}

		return null;
	}

	private void swapCups(float duration, Actor cup1, Actor cup2, Callback callback) {
		// Each cup travels to the other's position along a sine arc with height offsets of
		// opposite sign, spinning a full turn the opposite way; both tweens get the same callback,
		// so it runs once per cup.
		cup1.addTween(ParallelAction.of(null, RelativeSineTween.create(duration, cup2.getPosition(), -cup1.getHeight(), 1, callback), RotateTween.create(duration, 360)));
		cup2.addTween(ParallelAction.of(null, RelativeSineTween.create(duration, cup1.getPosition(), cup2.getHeight(), 1, callback), RotateTween.create(duration, -360)));
	}
	private void handleTouches(long delta, List<TouchSource.TouchEvent> list) {
		for (TouchSource.TouchEvent event : list) {
			// Only events with action 0 are handled; the first event that reaches a target ends
			// the loop, so the events after it in this list go unhandled.
			if (event.action != 0) {
				continue;
			}
			
			// 소모컵/벌점 알림창이 띄워져있을 경우
			if (menu != null && menu.isVisible()) {
				// While the menu is visible it takes the event even when the touch misses it, so
				// nothing behind it can be pressed.
				if (menu.isActive() && menu.hitTest(event)) {
					registerButton(menu);
				}
				break;
			}

			boolean captured = false;
			// Scene actors are checked before the shuffled cups, so a visible, active actor over a
			// cup wins the touch.
			for (Actor a : actors) {
				if (a.isActive() && a.isVisible() && a.hitTest(event)) {
					registerButton(a);
					captured = true;
					break;
				}
			}
			if (captured) break;

			for (StageSprite cup : this.cups) {
				if (cup.hitTest(event)) {
					selectCup(cup);
					captured = true;
					break;
				}
			}
			if (captured) break;
		}
	}

	private void showPearlFound(final Actor cupSelected, final Actor pearlCup) {
		SoundManager.correctSound.play(1.0f);

		// Lifts and spins the pearl cup; finishRound(true) runs from the arc tween's callback
		// after 500 ms.
		pearlCup.addTween(ParallelAction.of(null, RelativeSineTween.create(500, pearlCup.getPosition(), -pearlCup.getHeight(), 1, new Callback() {
			@Override
			public void run() {
				finishRound(true);
			}
		}), FrameTween.createWithoutCallback(500), RotateTween.create(500, 360)));
	}

	private void moveCupsOut(Callback callback) {
		for (CupSprite cup : this.deck.getCards()) {
			// Slides each card from above the screen down to y 10; the callback runs once per
			// card, so callers count calls up to the card total.
			cup.addTween(MoveTween.create(500, Vector2.at(cup.getX(), 10), callback));
		}
	}

	private void finishRound(boolean selectedCup) {
		// Status 0 marks the card finished; status 1 also resets its badge index to 0, so the
		// count frame set below is 0 after a miss and count-1 after a hit.
		deck.current.setStatus(selectedCup ? 0 : 1);

		
		infoPanel.setScore(selectedCup ? 0 : 1);
		infoPanel.setCount(deck.current.getPearlIndex());
		if (listener != null) {
			if (selectedCup) {
				listener.onRoundSet(deck.getIndex(), deck.current.getPearlIndex());
			} else {
				listener.onScore(deck.getIndex());
			}
		}	
		
		// While cards remain, the next click restores the start layout; after the last card it
		// moves on to checkCount.
		infoPanel.showButton(new ClickableSprite.ClickListener() {
			@Override
			public void onClick(ClickableSprite button) {
				infoPanel.hide();
				if (!deck.isExhausted()) {
					resetCups();
				} else {

					checkCount();
				}
			}
		});
	}

	private void updateCups(long delta) {
		for ( StageSprite cup : cups ) {
			cup.update(delta);
		}
	}

	private void drawBackground(Canvas canvas) {
		if (this.backgroundImage != null) {
			canvas.drawBitmap(backgroundImage, 0, 0, null);
		}
	}

	private void selectCup(final Actor cupSelected) {
		// Switching to CHOICED at once makes every further tap do nothing until a new choice is
		// opened.
		if (this.state2 == GameState.CHOICE) {
			this.state2 = GameState.CHOICED;
			this.choiceBar.addTween(MoveToAction.of(250, 0, 0));

			final Actor pearlCup = findPearlCup("pearl");
			if (cupSelected.hasTag("pearl")) {
				showPearlFound(cupSelected, pearlCup);
			} else {
				showWrongCup(cupSelected, pearlCup);
			}	
		}

	}

	private void showWrongCup(Actor cupSelected, final Actor pearlCup) {
		SoundManager.wrongSound.play(1.0f);
		// The wrong cup shakes first; only after that is the round scored and the pearl cup lifted
		// to show where it was.
		cupSelected.addTween(ShakeAction.of(400, 5, new Callback() {
			@Override
			public void run() {
				finishRound(false);
				pearlCup.addTween(ParallelAction.of(new Callback() {
					@Override
					public void run() {
					}
				}, RelativeSineTween.create(500, pearlCup.getPosition(), -pearlCup.getHeight(), 1), FrameTween.createWithoutCallback(500), RotateTween.create(500, 360)));
			}
		}));
	}

	private void moveButtonsIn(Callback callback) {
		this.board.addTween(FadeOutTween.createWithoutCallback(200));
		
		// Both buttons slide off to opposite sides and each tween runs the callback, so it fires
		// twice.
		this.leftButton.addTween(MoveTween.create(200, Vector2.at(-game.getWidth(), leftButton.getY()), callback));
		this.rightButton.addTween(MoveTween.create(200, Vector2.at(game.getWidth(), rightButton.getY()), callback));
	}

	private void drawCups(Canvas canvas) {
		for (StageSprite cup : cups) {
			cup.draw(canvas);
		}
	}

	private void addCup(StageSprite cup) {
		cups.add(cup);
	}

	// 눌린 버튼이 입력을 처리하지 않으면 씬을 리스너로 등록
	private void registerButton(Actor actor) {
		if (actor instanceof ClickableSprite) {
			ClickableSprite button = (ClickableSprite) actor;
			if (!button.press()) {
				button.setListener(this);
			}
		}
	}

	/**
	 * Inclusive on both ends: randomInt(1, 4) returns 1 through 4.
	 */
	public int randomInt(int min, int max) {
		return random.nextInt(max - min + 1) + min;
	}

	
	@Override
	public void run() {
	}
	
	public void setMuffinCount(int count) {
		// counterView exists only after start(); before that the count is stored, and buildLayout
		// copies it in.
		this.muffinCount = count;
		if (this.counterView != null) {
			this.counterView.setValue(this.muffinCount);
		}
	}

	public void setRound(int muffinCount, int[] array2) {
		// Must run before start(), because buildLayout asks the deck whether it is exhausted,
		// which reads these values.
		setMuffinCount(muffinCount);
		
		deck.setValues(array2);
	}

	@Override
	public void update(long delta) {
		super.update(delta);
		
		updateCups(delta);
		// Touches are handled after all actors and cups have advanced this frame.
		handleTouches(delta, game.getScaler().drainEvents());
	}

	@Override
	public void draw(Canvas canvas) {
		// Cups are drawn before super.draw, so every scene actor, including the panels and the
		// choice bar, appears above them.
		drawBackground(canvas);
		drawCups(canvas);
		super.draw(canvas);
	}

	public void setListener(SceneListener listener) {
		this.listener = listener;
	}

	
	/**
	 * 컵의 좌표를 이동한다
	 * 
	 */
	public void onCupSelected(StageSprite cup) {
		// Resets the swap counter so revealCup starts a fresh run of swaps from this cup.
		moveCount = 0;
		revealCup(cup);
	}
		
	 
	@Override
	public void onClick(ClickableSprite source) {
		switch ( source.getStage() ) {
			case 1:
				// Checks run in order: roundCount below retries asks the activity for game info,
				// and more than 5 rounds or no muffins disables the start button. Every branch
				// except the start path falls through and resets retries; for example, roundCount
				// 3, retries 0 and 2 muffins reaches the start path.
				if ( roundCount < retries ) {
					((GameMainActivity)context).requestGameInfo("R");
					showAlert(R.string.game_count_init);
				} else if ( 5 < roundCount ) {
					showAlert(R.string.game_count_limit);
					leftButton.setEnabled(false);
				} else if ( muffinCount <= 0 ) {
					showAlert(R.string.game_muffin_count_no_have);
					leftButton.setEnabled(false);
				} else {
					// From INTRO a full round is built; from CHOICED the existing cards are kept
					// and only the intro and spawn replay, counting a retry.
					if ( this.state2 == GameState.INTRO ) {
						retries = 0;

						startGame();
					} else if ( this.state2 == GameState.CHOICED ) {
						retries++;

						playIntro();
					}
					break;
				}
				retries = 0;
				break;
			case 2:
				refreshMenu();
				break;
		}
	}
	
	@Override
	public void start() {
		// Images must load before buildLayout, which cuts every sprite from them.
		loadImages();

		buildLayout();
	}

	// 게임화면 UI 로딩
	private void buildLayout() {
		int centerX = game.getWidth() / 2;
		int centerY = game.getHeight() / 2;

		this.board = new AnimatedSprite(game, pearlImage, Vector2.zero(), 0, 557, 345, 220, 1);

		// The board is centered horizontally at a quarter of the screen height.
		this.board.setPosition( centerX - board.getWidth()/2, centerY / 2 - board.getHeight()/2 );
		this.addActor(board);

		// 화살표 버튼 
		this.leftButton = ClickableSprite.create(game, buttonImage, Vector2.zero(), 0, 0, 542, 117, 3, 1);
		this.leftButton.setStage(1);
		this.leftButton.setPosition(centerX - this.leftButton.getWidth()/2, centerY);
		addActor(leftButton);

		// 남은 횟수와 머핀 수에 따라 버튼 활성화
		updateLeftButton();

		this.rightButton  = ClickableSprite.create(game, buttonImage, Vector2.zero(), 0, 351, 542, 117, 2, 1);
		this.rightButton.setStage(2);
		this.rightButton.setPosition(centerX - this.leftButton.getWidth()/2, centerY + this.rightButton.getHeight() + 34*game.getScaleY());
		this.addActor(rightButton);

		this.counterView  = new CounterSprite(game, buttonImage, pearlImage, Vector2.zero(), 0, 585, 542, 117, 1);
		this.counterView.setValue(this.muffinCount);
		// The counter's bottom edge sits half its height above the screen bottom.
		this.counterView.setPosition(centerX - this.counterView.getWidth()/2, game.getHeight() - counterView.getHeight() - counterView.getHeight()/2);
		this.addActor(counterView);

		this.menu  = new DoubleButton(game, buttonImage, Vector2.zero(), 542, 272, 442, 286, 1, 1);
		this.menu.setLeft(ClickableSprite.create(game, pearlImage, Vector2.zero(), 836, 194, 174, 58, 2, 1), new ClickableSprite.ClickListener() {
			@Override
			public void onClick(ClickableSprite source) {
				if (listener != null) {
					listener.onPause();
				}
			}
		});
		this.menu.setRight(ClickableSprite.create(game, pearlImage, Vector2.zero(), 836, 310, 174, 58, 2, 1), new ClickableSprite.ClickListener() {
			@Override
			public void onClick(ClickableSprite source) {
				menu.hide();
			}
		});
		this.menu.hide();
		this.addActor(menu);


		this.choiceBar = AnimatedSprite.create(game, pearlImage, Vector2.zero(), 350, 568, 660, 193, 2, 1);
		this.choiceBar.setPosition(game.getWidth()/2 - choiceBar.getWidth()/2, game.getHeight()/2/2 - choiceBar.getHeight()/2);
		this.choiceBar.hide();
		this.addActor(choiceBar);

		// A deck with no negative value is already exhausted, so the scene opens in GAMEOVER with
		// the cards shown, start disabled and the choice bar on its second frame.
		if (this.deck.isExhausted()) {
			this.state2 = GameState.GAMEOVER;
			createCounters();
			leftButton.setEnabled(false);
			choiceBar.setFrame(1);
			choiceBar.show();
			moveCupsOut(null);
			SoundManager.endingSound.play(1.0f);
		}

	}

	private void prepareRound() {
		this.state2 = GameState.READY;
		
		createCounters();

		// The callback counts one call per card and starts the intro only after every card has
		// slid in.
		moveCupsOut(new Callback() {
			int count;

			@Override
			public void run() {
				this.count++;

				if (this.count >= FindPearlScene.this.deck.getValueCount()) {
					playIntro();
				}
			}
		});

		// 정답/틀릴때 알림창
		this.infoPanel = new DialogPanel(game, buttonImage, Vector2.zero(), 542, 558, 442, 348, 1, 1);
		//		동의만 있음
		ClickableSprite agreeButton = ClickableSprite.create(game, pearlImage, Vector2.zero(), 836, 194, 174, 58, 2, 1);
		this.infoPanel.setButton(agreeButton, new ClickableSprite.ClickListener() {
			@Override
			public void onClick(ClickableSprite button) {
				infoPanel.hide();
				resetCups();
			}
		});

		// 숨김처리 (정답/틀림 여부 알림창)
		this.infoPanel.hide();

		this.addActor(infoPanel);
	}
	
	// 소모컵, 벌점 알림 UI
	private void refreshMenu() {
		menu.show();
	}
	
	private void createCounters() {
		// Cards share the screen width less a scaled margin on each side: with a 1080-pixel
		// screen, scale 1 and 4 values, offset is 37 and slots are 251 wide. Card i is centered in
		// slot i and starts above the top edge by its height plus 20 scaled pixels.
		int offset = (int)(37*game.getScaleX());
		int count = this.deck.getValueCount();
		int itemWidth = (game.getWidth() - offset - offset) / count;
		for ( int i=0; i<count; i++) {
			// 컵 소스 400, 464, 125, 104
			CupSprite cup = CupSprite.createCup(game, pearlImage, Vector2.zero(), 400, 464, 125, 104, 4);
			cup.setPosition(Vector2.at(i*itemWidth + (itemWidth - cup.getWidth())/2 + offset, -(cup.getHeight()+20*game.getScaleY())));
			this.deck.addCard(cup);
			this.addActor(cup);
		}	
	}

	// 준비 효과음 후 버튼을 치우고 라운드를 시작
	private void playIntro() {
		SoundManager.readySound.play(1.0f);
		// count reaches 2 once both button tweens finish; the board fade carries no callback.
		moveButtonsIn(new Callback() {
			int count = 0;

			@Override
			public void run() {
				this.count++;

				if (this.count >= 2) {
					beginSpawn();
				}
			}
		});
	}

	// 선택 버튼(시작하기) 클릭 시에 호출
	private void startGame() {
		this.state2 = GameState.START;

		prepareRound();
	}

	private void resetCups() {
		// Clearing the list stops the last shuffle's cups from being updated, drawn or tapped.
		this.cups.clear();

		int centerX = game.getWidth()/2;
		int centerY = game.getHeight()/2;

		// 좌우 버튼 좌표이동 
		this.leftButton.addTween(MoveTween.create(200, Vector2.at(centerX - this.leftButton.getWidth()/2, centerY)));
		// Returns both buttons to the positions buildLayout gave them.
		this.rightButton.addTween(MoveTween.create(200, Vector2.at(centerX - this.leftButton.getWidth()/2, centerY + this.rightButton.getHeight() +(34*game.getScaleY()))));

		// 뚜껑 페이드 인
		this.board.addTween(FadeInTween.createWithoutCallback(200));
	}

	private void checkCount() {
		if (listener != null) {
			listener.onMenuOpen();
		}

		infoPanel.setScore(2);
		infoPanel.setCount(1);
		infoPanel.showButton(new ClickableSprite.ClickListener() {
			@Override
			public void onClick(ClickableSprite button) {
				infoPanel.hide();

				// When every card is finished (status 0), the game end is reported, and after 100
				// ms a frame-3 panel is shown before resumeChoice.
				if (deck.allFlipped()) {
					if (listener != null) {
						listener.onGameEnd();
					}

					infoPanel.addTween(WaitTween.create(100, new Callback() {
						@Override
						public void run() {
							infoPanel.setScore(3);
							infoPanel.setCount(1);
							infoPanel.showButton(new ClickableSprite.ClickListener() {
								@Override
								public void onClick(ClickableSprite button) {
									infoPanel.hide();

									resumeChoice();
								}
							});
						}
					}));
				} else {
					resumeChoice();
				}
			}
		});
	}

	private void resumeChoice() {
		SoundManager.endingSound.play(1.0f);

		// Disables the start button and pops in the choice bar on its second frame.
		this.leftButton.setEnabled(false);
		
		resetCups();
		choiceBar.setFrame(1);
		choiceBar.addTween(MoveToAction.of(200, 1));
	}

	private void beginSpawn() {
		int index = randomInt(0, FindPearlScene.cardCounts.length-1);
		int count = FindPearlScene.cardCounts[index];
		
		// The next card is taken before spawning so that finishRound can later score it as
		// deck.current.
		deck.takeCard(count);
		spawnCups(count);
	}

	private void showRoundFailed() {
		// The choice bar grows from scale 0, and state becomes CHOICE only when its tween ends, so
		// taps during the animation do nothing.
		this.choiceBar.setScaleX(0);
		this.choiceBar.setScaleY(0);
		this.choiceBar.show();
		this.choiceBar.addTween(MoveToAction.of(200, 1, new Callback() {
			@Override
			public void run() {
				state2 = GameState.CHOICE;
			}
		}));
	}

	/**
	 * Holds the per-round values and the badge cups built from them; index points at the next card
	 * takeCard hands out. Example: values {2, 0, -1, -1} give index 2, card 0 finished with badge
	 * 2, card 1 at status 1 with badge 0, and cards 2 and 3 at status 3 with no badge drawn.
	 */
	class CardDeck {
		int[] values;
		ArrayList<CupSprite> cards;
		CupSprite current;
		int index = 0;

		public int getIndex() {
			return this.index;
		}

		public CupSprite takeCard(int count) {
			// Returns the card at index and advances past it, marking it status 2 with badge
			// count-1; callers must check isExhausted first, since get throws past the list's end.
			current = this.cards.get(this.index++);
			current.setStatus(2);
			current.setIndex(count-1);

			return current;
		}

		public void addCard(CupSprite cup) {
			int index = this.cards.size();
			// Cards must be added in order, one per value, because the card's position in the list
			// picks its value.
			int val = this.values[index];
			cup.setIndex(val);
			cup.setStatus(val > 0 ? 0 : val == 0 ? 1 : 3);
			this.cards.add(cup);
		}

		public void setValues(int[] values) {
			this.values = values;
			this.cards = new ArrayList<CupSprite>();
			
			for (int i=0; i<values.length; i++) {
				if (values[i] < 0) {
					this.index = i;
					return;
				}
			}
			// With no negative value every round is done, so index equals the length and
			// isExhausted is true.
			this.index = values.length;
		}

		public boolean isExhausted() {
			return this.index > this.values.length - 1;
		}

		public int getValueCount() {
			return this.values.length;
		}

		public ArrayList<CupSprite> getCards() {
			return cards;
		}

		public boolean allFlipped() {
			int count = 0;
			for (CupSprite c : this.cards) {
				if (c.isFinished()) {
					count++;
				}
			}

			// True only when the number of finished cards equals the number of values.
			return count == this.values.length;
		}
	}

	enum GameState {
		INTRO, NONE, START, READY, MIX, SHOW_MESSAGE, SHOW_DIALOG, CHALLENGE, 
		CHOICE, 
		CHOICED, GAMEOVER
	}


	
	/**
	 * 알럿 보여주는 부분
	 */
	public void showAlert(final int msgId) {
		((GameMainActivity)context).runOnUiThread(new Runnable() {
			// Dialog creation is posted to the activity's UI thread; context must be a
			// GameMainActivity.
			@Override
			public void run() {
				CommonAlertDialog.showOkDialog(context, msgId, new CommonAlertDialog.Callback() {
					@Override
					public void onClick(int whichButton) {
					}
				});
			}
		});
	}
	
	// 게임 시작시, 화면 구성 이미지 로딩
	private void loadImages() {
		this.backgroundImage = loadBitmap(game, "bg.png");
		this.pearlImage = loadBitmap(game, "image_1.png");
		this.buttonImage = loadBitmap(game, "image_2.png");
	}


	
	/**
	 * 컵을 배치하고, 모두 나타나면 진주를 넣을 컵을 정한다.
	 * 
	 */
	private void spawnCups(int count) {
		if (listener != null) {
			listener.onStart();
		}
		
		// Cups are spread evenly across the full width: with 1080 pixels and 4 cups each slot is
		// 270 wide, and cup i is centered in slot i.
		int cupGap = game.getWidth()/count;
		StageSprite original = StageSprite.createForStage(game, pearlImage, count);
		int x = game.getWidth()/2 ;
		int halfWidth = original.getWidth()/2;
		int y = game.getHeight()/2 - original.getHeight()/2;
		int w = original.getWidth();
		final int ncups = count;
		
		// Each cup's tween calls this once; after the ncups-th call the pearl cup is chosen.
		Callback callback = new Callback() {
			int d = 0;
			
			@Override
			public void run() {
				d++;
				
				if (d >= ncups) {
					highlightCup(ncups);
				}
			}
		};

		for (int i=0; i<ncups; i++) {
			StageSprite cup = StageSprite.createForStage(game, pearlImage, count);
			cup.setPosition(Vector2.at(i * cupGap + (cupGap-w)/2, y));
			cup.setScaleX(0);
			cup.setScaleY(0);
			cup.addTween(MoveToAction.of(200, 1, callback));

			addCup(cup);
		}

	}

	private void highlightCup(int ncups) {
		// Picks a list position from 0 to ncups-1, tags that cup as holding the pearl and stores
		// the position as its stage for the first swap; shuffling starts after a 500 ms wait and a
		// 600 ms frame tween.
		int index = randomInt(1, ncups)-1;
		final StageSprite cup = cups.get(index);
		cup.setTag("pearl");
		cup.setStage(index);

		cup.addTween(SequenceAction.of(WaitTween.createWithoutCallback(500), FrameTween.create(600, new Callback() {
			@Override
			public void run() {
				state2 = GameState.MIX;
				onCupSelected(cup);
			}
		})));
	}

	// 컵, 진주 이동
	public void revealCup(StageSprite athird) {
		// Music resumes on every swap; the 21st call, after 20 swaps, pauses it and opens the
		// choice instead.
		SoundManager.bgm.resume();
		
		this.moveCount++;

		if (this.moveCount > 20) {
			if (SoundManager.bgm.isPlaying()) {
				SoundManager.bgm.pause();
			}
			this.state2 = GameState.SHOW_MESSAGE;
			showRoundFailed();
		} else {
			int count = cups.size();
			
			if (count < 1) {
				return;
			}
			
			int anotherThird = 0;
			int thirdIndex = 0;
			if (athird != null) {
				thirdIndex = athird.getStage();
			} else {
				thirdIndex = new Random().nextInt(count);
			}

			// Draws again until the second index differs from the first.
			anotherThird = thirdIndex;
			while (anotherThird == thirdIndex) {
				anotherThird = new Random().nextInt(count);
			}

			swapCups(this.moveDuration, cups.get(thirdIndex), cups.get(anotherThird), new Callback() {
				int done = 0;
				
				@Override
				public void run() {
					this.done++;

					// Waits for both cups' tween callbacks before starting the next swap.
					if (this.done > 1) {
						revealCup(null);
					}
				}
			});
		}
	}

	public void reshowMenu() {
		refreshMenu();
	}

	public void setRoundCount(int value) {
		this.roundCount = value;
	}
	
	private void updateLeftButton() {
		// Enabled only with fewer than 5 rounds played and at least one muffin.
		leftButton.setEnabled(5 > roundCount && muffinCount > 0);
	}
	
	@Override
	public void onEnter() {  
		super.onEnter();
		
		// Music stays paused on entry until the shuffle's first swap resumes it.
		SoundManager.bgm.pause();
	}
}
