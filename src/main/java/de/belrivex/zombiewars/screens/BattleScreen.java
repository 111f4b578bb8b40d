package de.belrivex.zombiewars.screens;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.particles.ParticleSystem;
import com.badlogic.gdx.graphics.g3d.particles.batches.PointSpriteParticleBatch;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;
import de.belrivex.zombiewars.screens.utils3d.TutorialLogic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BattleScreen extends StagedScreen {

	protected final CardActions actions;
	private final ModelBuilder builder;
	protected final ModelBatch shadowBatch;
	protected final ModelBatch modelBatch;
	protected final DirectionalShadowLight shadowLight;
	protected final Environment environment;
	protected final ModelInstance tableTop;

	protected final ZombieWars game;
	protected final Stage stage;
	protected final CameraInputController camController;
	protected final PerspectiveCamera cam;
	protected ParticleSystem particleSystem;
	protected final InputMultiplexer inputMultiplexer;

	protected Card3D selected;
	protected int state;
	protected final Orb noOrb;
	protected final Orb yesOrb;
	protected Image modalOverlay;
	protected Image modalCardAction;
	protected final Label overlayLabel;
	protected Label.LabelStyle amountStyle;
	public Label killsP1Label;
	protected Label killsP2Label;
	protected Label.LabelStyle grayFontStyle;
	protected Group selectGroup;
	protected Group tutorialInfo;
	protected Image cimg;
	protected Label timeLabel;
	protected Label resultLabel;
	protected Image selectedAction;
	private final Model tableTopModel;
	private final Material concrete;
	private final Model fieldModel;
	protected final ModelInstance gameField;
	protected Orb doneOrb;
	protected boolean cardOpen = false;
	protected Vector3 oldPosition;
	protected Vector3 position = new Vector3();
	protected Vector3 openedCardPos = new Vector3();
	protected float waitTimer;
	protected Card3D openedCard;
	protected int openAction = 0;
	protected List<Image> openCardAttacks = new ArrayList<Image>();
	protected List<Card3D> targets = new LinkedList<Card3D>();
	protected Map<Integer, Integer> dealtDamage = new HashMap<Integer, Integer>();
	protected Map<Integer, Integer> killedEnemies = new HashMap<Integer, Integer>();
	protected Map<Integer, Integer> upgraded = new HashMap<Integer, Integer>();
	protected boolean energyApplied;
	protected int killsP1;
	protected int killsP2;
	public BattleRewards rewards;
	public Sprite p1Back;
	public Sprite p2Back;
	protected Card3D p1attackCard;
	protected List<Card3D> p1bankCard;
	protected ArrayList<Card3D> p1cardHand;
	protected ArrayList<Card> p1cardList;
	protected CardBatch p1cards;
	protected List<Card3D> p1doneCards;
	protected Material p1material;
	protected List<Card3D> p1supportCard;
	protected Card3D p2attackCard;
	protected List<Card3D> p2bankCard;
	protected ArrayList<Card> p2cardHand;
	protected ArrayList<Card> p2cardList;
	protected CardBatch p2cards;
	protected ArrayList<Card3D> p2doneCards;
	protected Material p2material;
	protected List<Card3D> p2supportCard;
	protected TutorialLogic tutorial;
	protected static final int EFFECT_ENERGY = 1;
	protected static final int EFFECT_STARTOSTAPLE = 3;
	protected static final int EFFECT_APPLYCARD = 2;
	protected static final int EFFECT_HEAL = 4;
	protected static final int EFFECT_STARTODONE = 5;
	protected static final int EFFECT_UPGRADE = 6;
	protected static final int ACTION_PUT_ENERGY = 1001;
	protected static final int ACTION_PERFORM_HEROACTION = 1002;
	protected static final int ACTION_SEND_TO_SUPPORT = 1003;
	protected static final int ACTION_SEND_TO_BANK = 1004;
	protected static final int ACTION_VIEW = 1005;
	protected static final int ACTION_UPGRADE_HERO = 1008;
	protected static final int ACTION_USE_CARD = 1009;
	protected static final int ACTION_PICK_CARD = 1011;
	protected static final int ACTION_REVIVE_CARD = 1012;
	protected static final int CARDEFFECT_BERSERK = 4;
	protected static final int CARDEFFECT_BITE = 1;
	protected static final int CARDEFFECT_BLOODBATH = 9;
	private static final int CARDEFFECT_COLORWHIRL = 11;
	private static final int CARDEFFECT_DARKWHIRL = 12;
	private static final int CARDEFFECT_EXPLOSION = 16;
	private static final int CARDEFFECT_FIRETONGUE = 15;
	protected static final int CARDEFFECT_SCRATCH = 3;
	private static final int CARDEFFECT_SCREAM = 10;
	protected static final int CARDEFFECT_SUCK = 8;
	protected static final int CARDEFFECT_VOMIT = 6;
	protected static final int GAME_CHOOSENEWATTACK1 = 1006;
	protected static final int GAME_CHOOSENEWATTACK2 = 1007;
	protected static final int GAME_PRETURN1 = 100;
	protected static final int GAME_PRETURN1_2 = 200;
	protected static final int GAME_PRETURN2 = 101;
	protected static final int GAME_PRETURN2_2 = 201;
	protected static final int GAME_TURN1 = 110;
	protected static final int GAME_TURN2 = 202;
	public static final float MINIMUM_VIEWPORT_SIZE = 7.0F;
	protected static final int STATE_ENDING = 1211;
	protected static final int STATE_FINISHSCREEN = 1250;
	protected static final int STATE_PREEND = 1210;
	protected static final int STATE_PREREWARDS = 1212;
	protected static final int STATE_REWARDCARDS = 1215;
	protected static final int STATE_REWARDMISSIONS = 1216;
	protected static final int STATE_REWARDXP = 1214;
	protected static final int STATE_START = 1;
	protected static final int STATE_START2 = 2;
	protected static final int STATE_START3 = 3;
	protected static final int STATE_START4 = 4;
	protected static final int STATE_START5 = 5;
	protected static final int STATE_START6 = 6;
	protected static final int STATE_START7 = 7;
	protected static final int STATE_START8 = 8;
	protected static final int STATE_STARTREWARDS = 1213;
	protected static final int STATE_WAITTOLEAVE = 251;
	protected boolean confuse;
	protected boolean paralyze;
	protected LinkedList<Card> availCards;
	protected LinkedList<Card> pickedCards;
	protected CardAttack performAction;
	protected LinkedList<Card3D> avail3DCards;
	protected LinkedList<Card3D> picked3DCards;
	protected int pickCardSubType;
	protected int pickCardNumber;
	protected int pickCardType;
	Array<ParticleEffectActor> effects = new Array<ParticleEffectActor>();
	protected boolean win = false;
	protected Card3D chosenCard;
	protected boolean isTimed = false;
	protected float restTime = 0;
	protected boolean p1active = false;
	protected boolean hasWeakness = false;
	protected boolean hasResistence = false;
	protected CardAttack chosenAttack;
	protected Image chosenCardImage;
	protected Deck playerDeck;
	protected Deck oppoDeck;
	protected boolean pvp = false;
	protected boolean ended = false;
	protected CampaignPart campaignPart;
	protected boolean isTutorial;
	protected Image killed;
	protected int tutorialStep;
	protected Label tutorialText;
	protected int currentRewardMission;

	public BattleScreen(final ZombieWars game) {
		super();
		this.game = game;

		tutorial = new TutorialLogic(this);

		// All 2D layout below uses this 960 x 1600 virtual space, which is stretched to the
		// window, so positions are in these units and not in pixels.
		stage = new Stage(new StretchViewport(960F, 1600F));

		doneOrb = new Orb(game, "y", game.btn_ok);

		inputMultiplexer = new InputMultiplexer();
		// The stage is registered first and so sees every touch before the 3D picking below; the
		// adapter only receives touches the stage did not handle.
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(new InputAdapter() {
			// Claims the gesture only when the touch lands on a 3D object, so touches on empty
			// table fall through to later processors.
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				selected = getObject(screenX, screenY);

				return selected != null;
			}

			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				// Keeps consuming drags while an object is held, so the drag is not handed on
				// mid-gesture.
				return selected != null;
			}

			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				if (selected != null) {
					// A tap counts only when the finger is lifted over the same object it went
					// down on; sliding off cancels it, but the gesture is still consumed.
					if (selected == getObject(screenX, screenY)) {
						tapped(selected);
					}
					selected = null;
					return true;
				} else {
					return false;
				}
			}
		});

		// CAMERA
		modelBatch = new ModelBatch();
		cam = new PerspectiveCamera();
		// Camera sits 5 units back along -y and 10 units up, so the table at the origin is seen at
		// a tilt instead of straight down.
		cam.position.set(0f, -5f, 10f);
		cam.lookAt(0, 0, 0);

		particleSystem = ParticleSystem.get();
		PointSpriteParticleBatch pointSpriteBatch = new PointSpriteParticleBatch();
		pointSpriteBatch.setCamera(cam);
		particleSystem.add(pointSpriteBatch);
		// Blocks until every queued asset has loaded.
		game.getAssetManager().finishLoading();

		camController = new CameraInputController(cam);

		// GAME MODEL
		builder = new ModelBuilder();
		builder.begin();
		MeshPartBuilder meshBuilder;
		builder.node().id = "top";
		Material m = new Material(TextureAttribute.createDiffuse(game.menuBack));
		meshBuilder = builder.part("top", GL20.GL_TRIANGLES, Usage.Position | Usage.Normal | Usage.TextureCoordinates, m);
		// Box centred at z = -0.5 with depth 0.5, so its top face lies at z = -0.25, below the
		// field box.
		meshBuilder.box(0f, 0f, -0.5f, 20f, 20f, 0.5f);
		tableTopModel = builder.end();

		concrete = new Material(TextureAttribute.createDiffuse(game.concrete));

		builder.begin();
		// Centred at the origin with depth 1, so the field's top face is at z = 0.5 and it covers
		// x from -3 to 3 and y from -4 to 4.
		builder.part("box", GL20.GL_TRIANGLES, Usage.Position | Usage.Normal | Usage.TextureCoordinates, concrete).box(0, 0, 0, 6, 8, 1);
		fieldModel = builder.end();

		tableTop = new ModelInstance(tableTopModel);
		gameField = new ModelInstance(fieldModel);

		/* Modelbatches and shadow light */
		shadowBatch = new ModelBatch(new DepthShaderProvider());
		// Shadow map size follows the screen size at construction time; the light covers a 10 x 10
		// area between depth 1 and 20.
		shadowLight = new DirectionalShadowLight(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 10f, 10f, 1f, 20f);

		shadowLight.set(0.8f, 0.8f, 0.8f, -0.4f, -0.4f, -1f);

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));

		environment.add(shadowLight);
		// Without assigning the shadow map, the environment would light models but cast no shadows
		// from this light.
		environment.shadowMap = shadowLight;

		actions = new CardActions();

		modalOverlay = new Image(game.black);
		modalOverlay.setSize(stage.getWidth(), stage.getHeight());
		modalOverlay.setColor(1, 1, 1, 0.6f);
		// Touchable plus a listener makes the dimmed overlay swallow taps, so actors underneath
		// cannot be hit while it is shown.
		modalOverlay.setTouchable(Touchable.enabled);
		modalOverlay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
			}
		});
		modalCardAction = new Image(game.black);
		modalCardAction.setSize(stage.getWidth(), stage.getHeight());
		// Shifted up by 200, so a 200 unit strip at the bottom stays uncovered and clickable.
		modalCardAction.setPosition(0, 200);
		modalCardAction.setColor(1, 1, 1, 0.6f);
		modalCardAction.setTouchable(Touchable.enabled);
		modalCardAction.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
			}
		});

		overlayLabel = new Label("", game.whiteFontStyle);
		overlayLabel.setPosition(25, 70);
		overlayLabel.setWrap(true);
		overlayLabel.setWidth(800);

		noOrb = new Orb(game, "r", game.btn_no);
		noOrb.setLight(true);
		noOrb.setOnClick(new Runnable() {

			@Override
			public void run() {
				onBackPressed();
			}
		});
		// 832 leaves 128 units up to the right edge at width 960; the yes orb is stacked 128 units
		// above it.
		noOrb.setPosition(832, 0);
		yesOrb = new Orb(game, "g", game.btn_ok);
		yesOrb.setLight(true);
		yesOrb.setPosition(832, 128);
		yesOrb.setOnClick(new Runnable() {

			@Override
			public void run() {
				yesPressed();
			}
		});
		// Vertically this is 1600 / 2 - 128 + 64 = 736, flush with the right edge.
		doneOrb.setPosition(getStage().getWidth() - doneOrb.getWidth(), stage.getHeight() / 2 - 128 + 64);
		doneOrb.setOnClick(new Runnable() {

			@Override
			public void run() {
				doneClicked();
			}
		});

		getStage().addActor(doneOrb);
	}

	/**
	 * State 7 and 8 have the same values as STATE_START7 and STATE_START8; done moves from 7 to 8,
	 * or ends player one's turn in GAME_TURN1.
	 */
	protected void doneClicked() {
		if (state == 7) {
			if (isTutorial) {
				// In the tutorial the player may not finish this step until at least one card is
				// in the bank.
				if (p1bankCard.isEmpty()) {
					tutorialText.setText(game.msg.get("tutorial2rep"));
					return;
				}
				tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
			}
			doneOrb.setLight(false);
			state = 8;
		} else if (state == GAME_TURN1) {
			if (isTutorial) {
				// In the tutorial the turn cannot be ended with this button; only the reminder is
				// shown.
				game.getCallback().showStickToTutorial();
				return;
			}
			hideCardView();
			doneOrb.setLight(false);
			state = GAME_PRETURN1_2;
		}

	}

	/**
	 * Handles the yes orb for whichever state and open card are current; the branches are checked
	 * in order and only the first match acts.
	 */
	protected void yesPressed() {
		if (state == GAME_CHOOSENEWATTACK2) {
			// This branch changes state to 100 or 200, and neither value matches any of the checks
			// that follow, so nothing else runs on the same press.
			chooseP1Attack(chosenCard);
			waitTimer = 1;
			if (p1active) {
				state = GAME_PRETURN1;
			} else {
				state = GAME_PRETURN1_2;
			}
		}
		// The state test comes first, so chosenCard is only dereferenced in states 4, 7 and
		// GAME_TURN1.
		if (state == 4 && chosenCard.tcgeCard.cardType == 1
				&& chosenCard.tcgeCard.comesFrom == 0) {
			chooseP1Attack(chosenCard);
			if(isTutorial) {
			tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
			}
		} else {
			if (state == 7 && chosenCard.tcgeCard.cardType == 1
					&& chosenCard.tcgeCard.comesFrom == 0) {
				// SEND TO BANK
				sendToBank(chosenCard);
			} else {
				if (state == GAME_TURN1) {
					// During the tutorial only the expected card at the expected step advances it;
					// any other choice shows a reminder and returns before the card is used.
					if(isTutorial && tutorialStep == 3 && chosenCard.tcgeCard.id == 21) {
						setTutorialStep(4);
					} else
					if(isTutorial && tutorialStep == 6 && chosenCard.tcgeCard.id == 18) {
						setTutorialStep(7);
					} else
					if(isTutorial && tutorialStep == 7 && chosenCard.tcgeCard.id == 21) {
						setTutorialStep(8);
					} else
					if(isTutorial) {
						game.getCallback().showStickToTutorial();
						return;
					}
					// A pending pick or revive action takes precedence over whatever card is open.
					if (openAction == ACTION_PICK_CARD) {
						acceptPickedCards();
					} else
					if (openAction == ACTION_REVIVE_CARD) {
						acceptRevivedCards();
					} else
					if (isHero(chosenCard.tcgeCard)) {
						if (openAction == ACTION_SEND_TO_SUPPORT) {
							sendToSupport(chosenCard);
						} else {
							sendToBank(chosenCard);
						}
					} else
					if (chosenCard.tcgeCard.cardSubType == 54) {
						// The follow-up work runs in the callback, while p1usedCard below is
						// called right away, not from the callback.
						applyCardEffect(CARDEFFECT_SCRATCH, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								orderP1Handcards();
								pickP1Cards(2,true);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == 56) {
						// Unlike the other subtypes, this one resolves at once, with no effect
						// animation before the card is moved.
						heal10Multi(chosenCard,chosenCard.tcgeCard.element);
						sendToP1Done(chosenCard);
						p1cardHand.remove(chosenCard);
						openedCard = null;
						hideCardView();
						p1usedCard(chosenCard, null);
					} else
					if (chosenCard.tcgeCard.cardSubType == 55) {
						// discard the whole hand, then draw five new cards
						openedCard = null;
						hideCardView();
						// Every hand card is sent away first and the list is cleared only
						// afterwards, so the list is not changed while it is being iterated.
						for(Card3D c : p1cardHand) {
							sendToP1Done(c);
						}
						p1cardHand.clear();
						// Drawing waits half a second, presumably to let the discarded cards move
						// off first.
						stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
							
							@Override
							public void run() {
								pickP1Cards(5,true);
							}
						})));
						
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == 43) {
						applyCardEffect(CARDEFFECT_SCRATCH, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								openDeckForPick(20, 0, 50, 2);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == 41) {
						applyCardEffect(EFFECT_STARTODONE, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								openDoneForPick(-1, 0, 50, 1);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == 52) {
						applyCardEffect(CARDEFFECT_SCRATCH, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								openDeckForPick(1, 0, 50, 1);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == 53) {
						applyCardEffect(CARDEFFECT_SCRATCH, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								openDeckForPick(-1, 0, 7, 1);
							}
						});
						p1usedCard(chosenCard, null);
					}
				}
			}
		}
	}

	protected void sendToSupport(final Card3D card3d) {
		blockUI(1);
		game.getSoundManager().play(game.sfxmove);
		p1bankCard.remove(card3d);
		p1supportCard.add(card3d);
		// The slot moves 3 units per support card: 1 card gives x = -1.5, 2 gives 1.5, 3 gives
		// 4.5.
		float tposx = -3 * 1.5f + 3 * p1supportCard.size();
		// If the first support card already sits right of x = 3.5, the new card takes the left
		// slot at -1.5 instead.
		if (p1supportCard.size() > 1 && p1supportCard.get(0).position.x > 1.5f + 2) {
			tposx = -1.5f;
		}
		actions.animate(card3d, tposx, -0.25f - 1.5f, 1.01f, 0f, 2f);
		// Closing the card view removes the modal actors; removing an actor that has no parent
		// does nothing, so this is harmless if some were not shown.
		modalOverlay.remove();
		chosenCardImage.remove();
		overlayLabel.remove();
		noOrb.remove();
		yesOrb.remove();
		cardOpen = false;
		orderP1Bank();
	}

	/**
	 * Unlike the player-one version, this lays out the whole support row again and then closes the
	 * gap left in the bank.
	 */
	private void sendToP2Support(final Card3D card3d) {
		blockUI(1);
		game.getSoundManager().play(game.sfxmove);
		p2bankCard.remove(card3d);
		p2supportCard.add(card3d);
		orderP2Support();
		orderP2Bank();
	}

	protected void orderP2Support() {
		for (int i = 0; i < p2supportCard.size(); i++) {
			// Slot x is i * 3 - 1.5, giving -1.5, 1.5, 4.5 and so on; the row sits at y = 1.65,
			// mirroring player one's row at y = -1.75.
			actions.animate(p2supportCard.get(i), i * 1.5f * 2 - 1.5f, 1.25f + 0.4f, 1.01f, 0f, 2f);
		}
	}

}
