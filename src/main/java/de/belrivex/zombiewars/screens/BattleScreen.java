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
import com.badlogic.gdx.utils.Align;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.utils3d.EffectHolder;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import de.belrivex.zombiewars.pojo.DeckCard;
import de.belrivex.zombiewars.util.NetworkImageListener;
import de.belrivex.zombiewars.util.ValueFormatter;
import java.util.Collections;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import de.belrivex.zombiewars.pojo.MissionResult;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.InfoLine;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.screens.components.NetworkImage;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import de.belrivex.zombiewars.util.BackListener;
import java.util.Iterator;

/**
 * StagedScreen supplies backListeners and the base resize, dispose and onEnd that the overrides
 * here call last. The fields are protected, so subclasses see the same board, and they are read
 * and written alike by the input handlers, by render and by the delayed stage Actions.
 */
public class BattleScreen extends StagedScreen {

	/**
	 * Drives the position, angle and rotation tweens of Card3D and EffectHolder objects; render
	 * calls actions.update(delta) every frame, so each animate call below only takes effect as
	 * frames pass.
	 */
	protected final CardActions actions;
	private final ModelBuilder builder;
	/**
	 * Draws the depth of the field and of both pile batches into shadowLight's map in the first
	 * pass of render, before modelBatch draws the lit scene that samples it.
	 */
	protected final ModelBatch shadowBatch;
	protected final ModelBatch modelBatch;
	protected final DirectionalShadowLight shadowLight;
	protected final Environment environment;
	/**
	 * A 20 by 20 slab textured with menuBack lying below the field; render draws it in the lit
	 * pass but leaves it out of the shadow pass.
	 */
	protected final ModelInstance tableTop;

	protected final ZombieWars game;
	protected final Stage stage;
	/**
	 * Updated every frame in render, but it is not one of inputMultiplexer's processors, so it
	 * gets no touches from it.
	 */
	protected final CameraInputController camController;
	protected final PerspectiveCamera cam;
	protected ParticleSystem particleSystem;
	protected final InputMultiplexer inputMultiplexer;

	/**
	 * Card under the first touch. A tap counts only if the same card is under the release, and
	 * while this is set the drag and the release are claimed by the 3D handler instead of passing
	 * on.
	 */
	protected Card3D selected;
	/**
	 * Step of the state machine in render. Values from 100 to 1199, except 251, make the battle
	 * clock run; win and loose refuse to act once it is 1210 or more, so the end is reported once.
	 */
	protected int state;
	/**
	 * noOrb always calls onBackPressed, which closes whatever is open; yesOrb calls yesPressed,
	 * which decides from state and openAction what the confirmation means.
	 */
	protected final Orb noOrb;
	protected final Orb yesOrb;
	/**
	 * Translucent black layer under any open view or selection. Its height is set per use: 200 for
	 * the prompt strip at the bottom, so taps above it still reach the 3D cards as targets, or the
	 * full stage height for enlarged images and selections.
	 */
	protected Image modalOverlay;
	/**
	 * Dims the area behind the attack buttons of an opened hero card; it starts 200 units up, so
	 * the prompt label and the orbs in the bottom strip stay visible and touchable.
	 */
	protected Image modalCardAction;
	/**
	 * The one prompt label shared by every view; callers set its text and add it, and hideCardView
	 * and closeSelect take it away again.
	 */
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
	/**
	 * Lit while the player may finish a step: it ends placement in state 7 and the turn in state
	 * 110; any other state ignores a press.
	 */
	protected Orb doneOrb;
	/**
	 * True while a card view is open. choseCard then treats the next tapped card as the target of
	 * chosenCard instead of opening another view.
	 */
	protected boolean cardOpen = false;
	/**
	 * Holds the same Vector3 object as the chosen card's position, not a copy, so it follows the
	 * card as the card moves.
	 */
	protected Vector3 oldPosition;
	protected Vector3 position = new Vector3();
	/**
	 * Where openedCard stood before it was lifted toward the camera; hideCardView animates the
	 * card back here.
	 */
	protected Vector3 openedCardPos = new Vector3();
	/**
	 * Seconds left before render handles state again; render subtracts delta until it reaches zero
	 * or below. A step that sets it to 3 waits three seconds, and attacks and card plays overwrite
	 * it with the length of their animation.
	 */
	protected float waitTimer;
	/**
	 * The card lifted toward the camera for an action view; getObject skips it so the cards behind
	 * it can still be tapped as targets, and hideCardView sets it back to null.
	 */
	protected Card3D openedCard;
	/**
	 * What the open view or selection is for, one of the ACTION_ values or 0; yesPressed and
	 * choseCard branch on it, while openCardView and closeSelect reset it.
	 */
	protected int openAction = 0;
	/**
	 * Attack and retreat buttons shown for the opened hero; every path that hides them removes
	 * them from the stage and clears this list together.
	 */
	protected List<Image> openCardAttacks = new ArrayList<Image>();
	/** The textures made from downloaded images for this battle; onEnd releases them. */
	protected List<Texture> downloadedTextures = new ArrayList<Texture>();
	/**
	 * Possible targets of the attack picked in clickedAction; with exactly one entry the attack
	 * fires at once, otherwise the player taps the target.
	 */
	protected List<Card3D> targets = new LinkedList<Card3D>();
	/**
	 * Damage the player's cards dealt, summed under the attacking card's element; with
	 * killedEnemies and upgraded it is handed to the callback in win and loose and emptied in
	 * onStart.
	 */
	protected Map<Integer, Integer> dealtDamage = new HashMap<Integer, Integer>();
	/**
	 * Enemy cards the player killed, counted under the element of the player's attacking card.
	 */
	protected Map<Integer, Integer> killedEnemies = new HashMap<Integer, Integer>();
	/**
	 * Hero upgrades the player made, counted under the element of the new card.
	 */
	protected Map<Integer, Integer> upgraded = new HashMap<Integer, Integer>();
	/**
	 * Limits each side to one energy card per turn; set when energy is applied and cleared in
	 * states 101 and 201 at the start of each turn.
	 */
	protected boolean energyApplied;
	/**
	 * Kills by each side; the first to reach campaignPart.neededKills decides the battle in die.
	 */
	protected int killsP1;
	protected int killsP2;
	/**
	 * Set from outside after win or loose have reset it to null; state 1212 keeps waiting as long
	 * as it stays null.
	 */
	public BattleRewards rewards;
	/**
	 * Card backs of each deck; die wraps an attached card in them before sending it to a done
	 * pile.
	 */
	public Sprite p1Back;
	public Sprite p2Back;
	/**
	 * The player's active card at the table centre, or null after it dies, retreats or is sent to
	 * the bank, which leads to state 1006 so that a new one is chosen.
	 */
	protected Card3D p1attackCard;
	/**
	 * The player's benched cards; openCardView only offers a hand card for the bank while fewer
	 * than four are there.
	 */
	protected List<Card3D> p1bankCard;
	/**
	 * Cards in the player's hand as 3D cards; pickP1Cards draws only while fewer than seven are
	 * held.
	 */
	protected ArrayList<Card3D> p1cardHand;
	/**
	 * The player's draw pile; cards are drawn from the end of the list, which is its top.
	 */
	protected ArrayList<Card> p1cardList;
	/**
	 * Batch that draws every card still in the player's draw pile; a drawn card leaves the batch
	 * and becomes a Card3D in the hand.
	 */
	protected CardBatch p1cards;
	protected List<Card3D> p1doneCards;
	protected Material p1material;
	/**
	 * At most two supporters: openCardView offers a bank card as supporter only while one or none
	 * is placed.
	 */
	protected List<Card3D> p1supportCard;
	/**
	 * The computer's active card at (0, 1); null until the starter is placed, after its loss in
	 * pvp, or when no replacement exists.
	 */
	protected Card3D p2attackCard;
	protected List<Card3D> p2bankCard;
	/**
	 * The computer's hand stays as plain Card objects drawn by p2cards in a row above the table; a
	 * card becomes a Card3D only when it is played, through p2card2Card3D or the starter and bank
	 * picks.
	 */
	protected ArrayList<Card> p2cardHand;
	protected ArrayList<Card> p2cardList;
	protected CardBatch p2cards;
	/**
	 * The computer's done pile; applyCardEffect also parks its flying cards here for a while, so
	 * render draws them.
	 */
	protected ArrayList<Card3D> p2doneCards;
	protected Material p2material;
	protected List<Card3D> p2supportCard;
	protected TutorialLogic tutorial;
	/**
	 * Kinds of applyCardEffect: 1, 2 and 6 fly the source card onto the target, 3 and 5 send a
	 * star to the owner's pile, and the callback runs when the effect lands.
	 */
	protected static final int EFFECT_ENERGY = 1;
	protected static final int EFFECT_STARTOSTAPLE = 3;
	protected static final int EFFECT_APPLYCARD = 2;
	protected static final int EFFECT_HEAL = 4;
	protected static final int EFFECT_STARTODONE = 5;
	protected static final int EFFECT_UPGRADE = 6;
	/**
	 * Values of openAction. openCardView also writes 1003, 1004 and 1005 as plain numbers for
	 * sending a bank card to support, sending a hand card to the bank, or only viewing.
	 */
	protected static final int ACTION_PUT_ENERGY = 1001;
	protected static final int ACTION_PERFORM_HEROACTION = 1002;
	protected static final int ACTION_SEND_TO_SUPPORT = 1003;
	protected static final int ACTION_SEND_TO_BANK = 1004;
	protected static final int ACTION_VIEW = 1005;
	protected static final int ACTION_UPGRADE_HERO = 1008;
	protected static final int ACTION_USE_CARD = 1009;
	protected static final int ACTION_PICK_CARD = 1011;
	protected static final int ACTION_REVIVE_CARD = 1012;
	/**
	 * performAnimation compares an attack's animation id against the same numbers, written there
	 * as literals.
	 */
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
	/**
	 * Turn states: 100, 101 and 110 introduce and run the player's turn, 200, 201 and 202 the
	 * computer's, and 1006 then 1007 ask the player for a new attacker after the old one is gone.
	 */
	protected static final int GAME_CHOOSENEWATTACK1 = 1006;
	protected static final int GAME_CHOOSENEWATTACK2 = 1007;
	protected static final int GAME_PRETURN1 = 100;
	protected static final int GAME_PRETURN1_2 = 200;
	protected static final int GAME_PRETURN2 = 101;
	protected static final int GAME_PRETURN2_2 = 201;
	protected static final int GAME_TURN1 = 110;
	protected static final int GAME_TURN2 = 202;
	public static final float MINIMUM_VIEWPORT_SIZE = 7.0F;
	/**
	 * End states in the order render runs them: 1210, 1211, 1212, 1213, 1214, 1215, 1216 and 1250,
	 * then 251 while the menu takes over.
	 */
	protected static final int STATE_ENDING = 1211;
	protected static final int STATE_FINISHSCREEN = 1250;
	protected static final int STATE_PREEND = 1210;
	protected static final int STATE_PREREWARDS = 1212;
	protected static final int STATE_REWARDCARDS = 1215;
	protected static final int STATE_REWARDMISSIONS = 1216;
	protected static final int STATE_REWARDXP = 1214;
	/**
	 * Opening states: 1 deals, 2 turns the hand up, 3 asks for an attacker, 4 waits for it, 5 lets
	 * the computer place its starter, 6 asks for bank cards, 7 waits for done, 8 lets the computer
	 * bank its cards.
	 */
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
	/**
	 * In pvp a paralysing attack only lands while this flag is set, and landing clears it; outside
	 * pvp a coin flip decides instead.
	 */
	protected boolean paralyze;
	/**
	 * State of the deck selection opened by openDeckForPick: the cards offered, those picked, and
	 * the limits on type, subtype and count.
	 */
	protected LinkedList<Card> availCards;
	protected LinkedList<Card> pickedCards;
	protected CardAttack performAction;
	/**
	 * The same for the done-pile selection of openDoneForPick, which works on 3D cards already on
	 * the table.
	 */
	protected LinkedList<Card3D> avail3DCards;
	protected LinkedList<Card3D> picked3DCards;
	protected int pickCardSubType;
	protected int pickCardNumber;
	protected int pickCardType;
	/**
	 * Particle effects drawn with the stage batch in render and dropped from the list once
	 * complete.
	 */
	Array<ParticleEffectActor> effects = new Array<ParticleEffectActor>();
	/**
	 * Result chosen by win or loose and shown by state 1211.
	 */
	protected boolean win = false;
	/**
	 * The card tapped last while no view was open; later taps use it as the source of the action,
	 * and yesPressed treats it as the card to confirm.
	 */
	protected Card3D chosenCard;
	/**
	 * A timed battle counts restTime down in decreaseTime and is lost when it drops below zero.
	 */
	protected boolean isTimed = false;
	protected float restTime = 0;
	/**
	 * Whose turn it was when a new attacker had to be chosen: after the choice yesPressed goes to
	 * state 100 if true, otherwise to 200.
	 */
	protected boolean p1active = false;
	/** Set by a retreat of the attacker, so that the pick of the new one goes on with the turn. */
	protected boolean retreated = false;
	/**
	 * Set by calcDamageFrom and read, then cleared, by showDamage, which labels the hit; the two
	 * must run in that order with nothing between them that clears the flags.
	 */
	protected boolean hasWeakness = false;
	protected boolean hasResistence = false;
	/**
	 * Attack picked from the opened hero's buttons; choseCard uses it on the next tap when
	 * openAction is 1002.
	 */
	protected CardAttack chosenAttack;
	protected Image chosenCardImage;
	protected Deck playerDeck;
	protected Deck oppoDeck;
	/**
	 * When true, the computer's automatic drawing, its attacker replacement, the random
	 * retargeting of confused cards and the paralysis coin flip are skipped or replaced.
	 */
	protected boolean pvp = false;
	/**
	 * Set first in onEnd; render then stops drawing the cards that onEnd disposes.
	 */
	protected boolean ended = false;
	protected CampaignPart campaignPart;
	/**
	 * True when the active campaign's English name starts with Tut; set in both init and onStart.
	 */
	protected boolean isTutorial;
	protected Image killed;
	/**
	 * Changed only inside the delayed action of setTutorialStep, half a second after the call, so
	 * a check right after setTutorialStep still sees the old step.
	 */
	protected int tutorialStep;
	protected Label tutorialText;
	/**
	 * Index of the next mission result that state 1216 shows.
	 */
	protected int currentRewardMission;

	/**
	 * Builds the long-lived parts once: stage, input routing, camera, table models, shadow light
	 * and the orbs; the per-battle board is built later by init and onStart.
	 */
	public BattleScreen(final ZombieWars game) {
		super();
		this.game = game;

		tutorial = new TutorialLogic(this);

		// All stage positions in this class use this 960 by 1600 space, stretched to fill the
		// window.
		stage = new Stage(new StretchViewport(960F, 1600F));

		doneOrb = new Orb(game, "y", game.btn_ok);

		// The stage is asked first, so buttons, orbs and overlays take a touch before the ray pick
		// below can see it.
		inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(new InputAdapter() {
			@Override
			public boolean touchDown(int screenX, int screenY, int pointer, int button) {
				// Claims the touch only when it starts on a card, so touches on the empty table
				// stay unclaimed.
				selected = getObject(screenX, screenY);

				return selected != null;
			}

			@Override
			public boolean touchDragged(int screenX, int screenY, int pointer) {
				return selected != null;
			}

			@Override
			public boolean touchUp(int screenX, int screenY, int pointer, int button) {
				if (selected != null) {
					// A tap counts only if the release is over the same card, so sliding off a
					// card cancels it.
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
		// Starting view only; resize replaces the position and the viewport with the window's
		// values.
		cam = new PerspectiveCamera();
		cam.position.set(0f, -5f, 10f);
		cam.lookAt(0, 0, 0);

		// The point sprite batch renders particles for this camera; render updates and draws the
		// system every frame.
		particleSystem = ParticleSystem.get();
		PointSpriteParticleBatch pointSpriteBatch = new PointSpriteParticleBatch();
		pointSpriteBatch.setCamera(cam);
		particleSystem.add(pointSpriteBatch);
		// Blocks until the queued assets are loaded, so the textures read below exist.
		game.getAssetManager().finishLoading();

		camController = new CameraInputController(cam);

		// GAME MODEL
		builder = new ModelBuilder();
		builder.begin();
		MeshPartBuilder meshBuilder;
		// A box of 20 by 20 by 0.5 centred at z -0.5, so its top face lies at z -0.25.
		builder.node().id = "top";
		Material m = new Material(TextureAttribute.createDiffuse(game.menuBack));
		meshBuilder = builder.part("top", GL20.GL_TRIANGLES, Usage.Position | Usage.Normal | Usage.TextureCoordinates, m);
		meshBuilder.box(0f, 0f, -0.5f, 20f, 20f, 0.5f);
		tableTopModel = builder.end();

		concrete = new Material(TextureAttribute.createDiffuse(game.concrete));

		builder.begin();
		// The field: a 6 by 8 by 1 concrete block centred at the origin, so its top is at z 0.5
		// and the cards at z 1.01 lie just above it.
		builder.part("box", GL20.GL_TRIANGLES, Usage.Position | Usage.Normal | Usage.TextureCoordinates, concrete).box(0, 0, 0, 6, 8, 1);
		fieldModel = builder.end();

		tableTop = new ModelInstance(tableTopModel);
		gameField = new ModelInstance(fieldModel);

		/* Modelbatches and shadow light */
		shadowBatch = new ModelBatch(new DepthShaderProvider());
		// Shadow map sized to the window in pixels, covering 10 by 10 world units, from 1 to 20
		// units away from the light.
		shadowLight = new DirectionalShadowLight(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), 10f, 10f, 1f, 20f);

		// Light grey light shining down and slightly toward negative x and y.
		shadowLight.set(0.8f, 0.8f, 0.8f, -0.4f, -0.4f, -1f);

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));

		environment.add(shadowLight);
		// Makes modelBatch use the depth drawn by shadowBatch for its shadows.
		environment.shadowMap = shadowLight;

		actions = new CardActions();

		modalOverlay = new Image(game.black);
		modalOverlay.setSize(stage.getWidth(), stage.getHeight());
		modalOverlay.setColor(1, 1, 1, 0.6f);
		modalOverlay.setTouchable(Touchable.enabled);
		// The listener only calls super, yet it makes the overlay claim touches, so the stage
		// consumes them and they never reach the card pick behind it.
		modalOverlay.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
			}
		});
		modalCardAction = new Image(game.black);
		modalCardAction.setSize(stage.getWidth(), stage.getHeight());
		// Shifted 200 up, so the bottom strip with overlayLabel and the orbs stays uncovered.
		modalCardAction.setPosition(0, 200);
		modalCardAction.setColor(1, 1, 1, 0.6f);
		modalCardAction.setTouchable(Touchable.enabled);
		modalCardAction.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
			}
		});

		// Wrapped at 800 units near the bottom of the stage, left of the orbs at the right edge.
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
		// Orbs sit at the right edge, x 832 being 960 minus 128: no at the bottom, yes 128 above
		// it.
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
		// At the right edge, at stage height / 2 - 64, which is 736 on the 1600-high stage.
		doneOrb.setPosition(getStage().getWidth() - doneOrb.getWidth(), stage.getHeight() / 2 - 128 + 64);
		doneOrb.setOnClick(new Runnable() {

			@Override
			public void run() {
				doneClicked();
			}
		});

		// onStart clears the stage and adds it again.
		getStage().addActor(doneOrb);
	}

	/**
	 * Reacts in two states only. In 7 the placement phase ends and state 8 lets the computer bank
	 * its cards; in 110 the player's turn ends through state 200. The tutorial demands a banked
	 * card before leaving 7 and does not let the player end a turn by hand.
	 */
	protected void doneClicked() {
		if (state == STATE_START7) {
			if (isTutorial) {
				if (p1bankCard.isEmpty()) {
					tutorialText.setText(game.msg.get("tutorial2rep"));
					return;
				}
				tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
			}
			doneOrb.setLight(false);
			state = STATE_START8;
		} else if (state == GAME_TURN1) {
			if (isTutorial) {
				game.getCallback().showStickToTutorial();
				return;
			}
			// Closes any open view first, so no lifted card or prompt stays up during the
			// computer's turn.
			hideCardView();
			doneOrb.setLight(false);
			state = GAME_PRETURN1_2;
		}

	}

	/**
	 * Confirms whatever the open view offered. The state and chosenCard decide the meaning: new
	 * attacker in 1007, starter in 4, bank card in 7, and in 110 the openAction and the chosen
	 * card's type and subtype.
	 */
	protected void yesPressed() {
		if (state == GAME_CHOOSENEWATTACK2) {
			// This branch changes state to 100, 110 or 200, and nothing else runs on the same press.
			chooseP1Attack(chosenCard);
			waitTimer = 1;
			if (retreated) {
				// After a retreat the player's turn goes on.
				retreated = false;
				state = GAME_TURN1;
			} else if (p1active) {
				state = GAME_PRETURN1;
			} else {
				state = GAME_PRETURN1_2;
			}
			return;
		}
		// The starter must be a plain hero that evolves from nothing, its comesFrom being 0.
		if (state == STATE_START4 && chosenCard.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO
				&& chosenCard.tcgeCard.comesFrom == 0) {
			chooseP1Attack(chosenCard);
			if(isTutorial) {
			tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
			}
		} else {
			if (state == STATE_START7 && chosenCard.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO
					&& chosenCard.tcgeCard.comesFrom == 0) {
				// SEND TO BANK
				sendToBank(chosenCard);
			} else {
				if (state == GAME_TURN1) {
					// In the tutorial only the card the current step expects may be confirmed, and
					// the step advances; any other card shows the reminder and stops here.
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
					// Selections come first, because chosenCard is still the card that opened
					// them.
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
					if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_PICK2CARDS) {
						// The star flies to the staple, and one second later the card is
						// discarded, the hand re-laid and two cards drawn face up.
						applyCardEffect(EFFECT_STARTOSTAPLE, chosenCard, null, new Runnable() {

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
						// Runs at once, before the delayed callback discards the card.
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL10MULTI) {
						// Heals every card of the played card's element by 10 on both sides, then
						// discards the card at once without a star.
						heal10Multi(chosenCard,chosenCard.tcgeCard.element);
						sendToP1Done(chosenCard);
						p1cardHand.remove(chosenCard);
						openedCard = null;
						hideCardView();
						p1usedCard(chosenCard, null);
					} else
					if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_CHANGECARDS) {
						// discard the whole hand, then draw five new cards
						openedCard = null;
						hideCardView();
						// Each hand card goes to the done pile; the list is cleared only after the
						// loop, which does not change it.
						for(Card3D c : p1cardHand) {
							sendToP1Done(c);
						}
						p1cardHand.clear();
						// The draw waits half a second so that the discards start moving first.
						stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
							
							@Override
							public void run() {
								pickP1Cards(5,true);
							}
						})));
						
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FIND2ENERGY) {
						applyCardEffect(EFFECT_STARTOSTAPLE, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								// Offers the first 50 cards of the draw list, those of card type
								// 20, and lets two be picked.
								openDeckForPick(20, 0, 50, 2);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_REVIVE) {
						applyCardEffect(EFFECT_STARTODONE, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								// Offers up to 50 cards from the done pile, newest first, of card
								// types 1 to 9, and lets one be taken back.
								openDoneForPick(-1, 0, 50, 1);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDBASICTROOP) {
						applyCardEffect(EFFECT_STARTOSTAPLE, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								// Offers the first 50 cards of the draw list of card type 1 for a
								// single pick.
								openDeckForPick(1, 0, 50, 1);
							}
						});
						p1usedCard(chosenCard, null);
					} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDANYTROOP) {
						applyCardEffect(EFFECT_STARTOSTAPLE, chosenCard, null, new Runnable() {

							@Override
							public void run() {
								sendToP1Done(chosenCard);
								p1cardHand.remove(chosenCard);
								openedCard = null;
								hideCardView();
								// Offers the first 7 cards of the draw list of card types 1 to 9
								// for a single pick.
								openDeckForPick(-1, 0, 7, 1);
							}
						});
						p1usedCard(chosenCard, null);
					}
				}
			}
		}
	}

	/**
	 * Moves a bank card into a support slot and closes the view; input is blocked for a second
	 * while it slides.
	 */
	protected void sendToSupport(final Card3D card3d) {
		blockUI(1);
		game.getSoundManager().play(game.sfxmove);
		p1bankCard.remove(card3d);
		p1supportCard.add(card3d);
		// Slot x from the count after adding: the first supporter gets -4.5 + 3 = -1.5, the second
		// -4.5 + 6 = 1.5.
		float tposx = -3 * 1.5f + 3 * p1supportCard.size();
		// If the first support card sits in the right slot, the new card takes the left slot at
		// -1.5 instead.
		if (p1supportCard.size() > 1 && p1supportCard.get(0).position.x > 0) {
			tposx = -1.5f;
		}
		// y -1.75 is the support row just below the attacker at -1; z 1.01 keeps the card above
		// the field.
		actions.animate(card3d, tposx, -0.25f - 1.5f, 1.01f, 0f, 2f);
		modalOverlay.remove();
		chosenCardImage.remove();
		overlayLabel.remove();
		noOrb.remove();
		yesOrb.remove();
		cardOpen = false;
		// Closes the gap the card left in the bank row.
		orderP1Bank();
	}

	/**
	 * The computer's version: there is no view to close, and both rows are laid out again from
	 * scratch.
	 */
	private void sendToP2Support(final Card3D card3d) {
		blockUI(1);
		game.getSoundManager().play(game.sfxmove);
		p2bankCard.remove(card3d);
		p2supportCard.add(card3d);
		orderP2Support();
		orderP2Bank();
	}

	/**
	 * Supporters at x -1.5 and 1.5 on the row y 1.65, above the computer's attacker at y 1.
	 */
	protected void orderP2Support() {
		for (int i = 0; i < p2supportCard.size(); i++) {
			actions.animate(p2supportCard.get(i), i * 1.5f * 2 - 1.5f, 1.25f + 0.4f, 1.01f, 0f, 2f);
		}
	}

    /**
     * Bank slots at x = (i - 1.5) * 1.2, so four cards sit at -1.8, -0.6, 0.6 and 1.8 on y -3.25.
     * A card still at y -4 or below, such as one coming from the hand row at -6, takes the curved
     * path instead of the straight move.
     */
    private void orderP1Bank() {
		for(int i = 0; i < p1bankCard.size(); i++) {
			if(p1bankCard.get(i).position.y <= -4) {
				actions.animatePath(p1bankCard.get(i), (i - 1.5f) * 1.2f, -3.25f, 1.01f,
						0.0f, 2.0f);
			}else {
				actions.animate(p1bankCard.get(i), (i - 1.5f) * 1.2f, -3.25f, 1.01f,
						0.0f, 2.0f);
			}
		}
	}
	
	/**
	 * Banks a card from the hand or from support; the attack slot is not touched, so callers that
	 * bank the attacker clear p1attackCard themselves.
	 */
	protected void sendToBank(Card3D card) {
		game.getSoundManager().play(game.sfxtobank);
		
		blockUI(1.0f);
		
		p1cardHand.remove(card);
		p1supportCard.remove(card);
		p1bankCard.add(card);
		
		modalOverlay.remove();
		chosenCardImage.remove();
		overlayLabel.remove();
        noOrb.remove();
        yesOrb.remove();
		
		cardOpen = false;
		// Marked used, so openCardView will not offer it as a supporter in the same turn.
		card.cardUsed = true;
		orderP1Bank();
	}
	
	/**
	 * The computer's bank row at y 3.0 with the same x slots; cards above y 3.5, as from its hand
	 * row at 7, take the path.
	 */
	protected void orderP2Bank() {
		for(int i = 0; i < p2bankCard.size(); i++) {
			if(p2bankCard.get(i).position.y > 3.5) {
				actions.animatePath(p2bankCard.get(i), (i - 1.5f) * 1.2f, 3.0f, 1.01f,
					0.0f, 2.0f);
			}else {
				actions.animate(p2bankCard.get(i), (i - 1.5f) * 1.2f, 3.0f, 1.01f,
					0.0f, 2.0f);
			}
		}
	}
	
	/**
	 * Marks the card used and lines up the computer's bank row again.
	 */
	private void sendToP2Bank(Card3D card) {
		game.getSoundManager().play(game.sfxtobank);
		
		card.cardUsed = true;
		p2supportCard.remove(card);
		p2bankCard.add(card);
		
		orderP2Bank();

		card.cardUsed = true;
	}
		
	/**
	 * Makes the given card the player's attacker, whichever list held it, and moves it to (0, -1)
	 * at the table centre. During the opening it also advances state 4 to 5 with a one-second
	 * wait.
	 */
	protected void chooseP1Attack(final Card3D p1) {
		if(state == STATE_START4) {
			state = STATE_START5;
			waitTimer = 1.0f;
		}
		
		actions.animatePath(p1, 0.0f, -1.0f, 1.01f, 
			0.0f, 2.0f);
		blockUI(1.0f);
		
		// The move sound waits half a second to match the card's flight.
		stage.addAction(
				Actions.sequence(
						Actions.delay(0.5f),
						Actions.run(new Runnable() {
							public void run() {
								game.getSoundManager().play(game.sfxmove);
							}
						})
						));
		
		p1cardHand.remove(p1);
		p1bankCard.remove(p1);
		p1supportCard.remove(p1);
		p1attackCard = p1;
		
		modalOverlay.remove();
		chosenCardImage.remove();
		overlayLabel.remove();
        noOrb.remove();
        yesOrb.remove();
		
		cardOpen = false;
	}

	
	/** disables input and restores it after the given time **/
	protected void blockUI(float time) {
		Gdx.input.setInputProcessor(null);
		stage.addAction(
				Actions.sequence(
						Actions.delay(time),
						Actions.run(new Runnable() {
							public void run() {
								Gdx.input.setInputProcessor(inputMultiplexer);
							}
						})
						));
	}

	private void tapped(Card3D c) {
		
		choseCard(c);
	}

	/**
	 * The card under the screen point among the cards in play and in the hand, the last one
	 * listed when several overlap, or null. An opened card is skipped, so that the targets that
	 * it covers can be picked.
	 */
	protected Card3D getObject(int screenX, int screenY) {
		Ray ray = cam.getPickRay(screenX, screenY);
		List<Card3D> candidates = new ArrayList<Card3D>();
		candidates.add(p2attackCard);
		candidates.addAll(p2supportCard);
		candidates.addAll(p2bankCard);
		candidates.add(p1attackCard);
		candidates.addAll(p1supportCard);
		candidates.addAll(p1bankCard);
		candidates.addAll(p1cardHand);
		Card3D hit = null;
		Ray local = new Ray();
		Matrix4 inverse = new Matrix4();
		// Later entries win, so a hand card overlapping the player's attacker is the one returned.
		for (Card3D c : candidates) {
			if (c == null || c == openedCard)
				continue;
			// The pick ray is moved into the card's local space by the inverse of its world
			// transform, so the mesh test works on the untransformed card.
			local.set(ray).mul(inverse.set(c.worldTransform).inv());
			if (c.isMeshIntersected(local) != null)
				hit = c;
		}
		return hit;
	}

	/**
	 * Opens a view for the tapped card or, while a view is open, uses the tapped card as the
	 * target of chosenCard. The first matching branch wins: energy, troop upgrade, 30 heal, 60
	 * heal, hero upgrade, then the hero's chosen attack; a tap that matches none does nothing and
	 * keeps the view open.
	 */
	protected void choseCard(final Card3D selected) {
		
		if(this.cardOpen) {
			// In the tutorial a target tap is allowed only in steps 4, 5, 8, 10, 11, 13, 14, 16,
			// 17, 18 and 20; in any other step the reminder shows.
			if(isTutorial) {
				if(tutorialStep != 4 && tutorialStep != 5 && tutorialStep != 8) {
					if(tutorialStep != 10 && tutorialStep != 11) {
						if(tutorialStep != 13 && tutorialStep != 14) {
							if(tutorialStep != 16 && tutorialStep != 17) {
								if(tutorialStep != 18 && tutorialStep != 20) {
									game.getCallback().showStickToTutorial();
								
									return;
								}
								
							}
							
						}
						
					}
					
				}
			}
			
			// The player's field: attacker, supporters and bank, but not the hand.
			boolean isCardOnYourSide = p1attackCard == selected || p1supportCard.contains(selected) || 
					p1bankCard.contains(selected);
			// An energy card goes on one of the player's own heroes on the field, at most once per
			// turn.
			if(chosenCard.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY && isHero(selected.tcgeCard) && 
					!energyApplied && isCardOnYourSide) {
				/** energy card **/
				
				if(isTutorial) {
					// Each tutorial step allows one element and one target and then advances the
					// step; any other combination shows the reminder.
					if(tutorialStep == 4 && selected == p1attackCard) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_MEAT || selected.tcgeCard.id != 4L) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(5);
					}else if(tutorialStep == 11) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_MEAT || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(12);
					}else if(tutorialStep == 8) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_MEAT || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(9);
					}else if(tutorialStep == 13) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_MEAT || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(14);
					}else if(tutorialStep == 16) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_MEAT || selected.tcgeCard.id != 21L) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(17);
					}else if(tutorialStep == 20) {
						if(chosenCard.tcgeCard.element != TcgeCard.ELEMENT_NONE || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(21);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				// applyCardEffect flies the card and runs this 0.4 seconds later; the energy is
				// counted half a second after that, about 0.9 seconds after the tap.
				applyCardEffect(EFFECT_ENERGY, chosenCard, selected, new Runnable() {
					public void run() {
						
						stage.addAction(
								Actions.sequence(
										Actions.delay(0.5f),
										Actions.run(new Runnable() {
											public void run() {
												// Elements 0 to 6 each have their own counter; any
												// other value loads nothing but still uses up the
												// turn's energy.
												switch(chosenCard.tcgeCard.element) {
												case 0:
													selected.basicEnergyLoaded++;
													break;
												case 1:
													selected.meatEnergyLoaded++;
													break;
												case 2:
													selected.bloodEnergyLoaded++;
													break;
												case 3:
													selected.psychoEnergyLoaded++;
													break;
												case 4:
													selected.cyborgEnergyLoaded++;
													break;
												case 5:
													selected.mankindEnergyLoaded++;
													break;
												case 6:
													selected.ghostEnergyLoaded++;
													break;
												}
								
												selected.refreshTexture(BattleScreen.this);
												
												// Input comes back only here, once the energy has
												// landed.
												Gdx.input.setInputProcessor(inputMultiplexer);
												p1cardHand.remove(chosenCard);
												chosenCard.dispose();
												energyApplied = true;
												hideCardView();
											}
										})
										));
					}
				});
				
				// Input stays off until the inner callback above restores it.
				Gdx.input.setInputProcessor(null);
				p1usedCard(chosenCard, selected);
			}else if(chosenCard.tcgeCard.cardType == TcgeCard.CARDTYPE_TROOPUPGRADE && isHero(selected.tcgeCard) && isCardOnYourSide) {
				
				if(isTutorial) {
					if(tutorialStep == 10 && selected == p1attackCard) {
						setTutorialStep(11);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				applyCardEffect(EFFECT_APPLYCARD, chosenCard, selected, new Runnable() {
					public void run() {
						
						stage.addAction(
								Actions.sequence(
										Actions.delay(0.5f),
										Actions.run(new Runnable() {
											public void run() {
												selected.applyCard(chosenCard, BattleScreen.this);
								
												Gdx.input.setInputProcessor(inputMultiplexer);
												p1cardHand.remove(chosenCard);
												hideCardView();
												chosenCard.dispose();
											}
										})
										));
					}
				});
				
				Gdx.input.setInputProcessor(null);
				p1usedCard(chosenCard, selected);
			}else if(chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL30 && isHero(selected.tcgeCard) && isCardOnYourSide) {
				/** healing potion **/
				
				if(isTutorial) {
					if(tutorialStep == 14 && selected == p1attackCard) {
						setTutorialStep(15);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				// heal changes the damage at once; only the effects and the discard wait.
				heal(30, chosenCard, selected);

				Gdx.input.setInputProcessor(null);
				stage.addAction(
						Actions.sequence(
								Actions.delay(0.5f),
								Actions.run(new Runnable() {
									public void run() {
										Gdx.input.setInputProcessor(inputMultiplexer);
										sendToP1Done(chosenCard);
										p1cardHand.remove(chosenCard);
										openedCard = null;
										hideCardView();
									}
								})
								));
				
				p1usedCard(chosenCard, selected);
			}else if(chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL60 && isHero(selected.tcgeCard) && isCardOnYourSide) {
				/** healing potion **/
				
				if(isTutorial) {
					game.getCallback().showStickToTutorial();
					
					return;
				}
				
				// The 60 heal also costs the target one energy, which goes to the done pile.
				p1removeEnergy(selected);
				heal(60, chosenCard, selected);

				Gdx.input.setInputProcessor(null);
				stage.addAction(
						Actions.sequence(
								Actions.delay(0.5f),
								Actions.run(new Runnable() {
									public void run() {
										Gdx.input.setInputProcessor(inputMultiplexer);
										sendToP1Done(chosenCard);
										p1cardHand.remove(chosenCard);
										openedCard = null;
										hideCardView();
									}
								})
								));
				
				p1usedCard(chosenCard, selected);
	        }else if(openAction == ACTION_UPGRADE_HERO && isCardOnYourSide) {
	        	/** upgrade option **/
	        	
				if(selected.tcgeCard.id == chosenCard.tcgeCard.comesFrom) {
					if(isTutorial && (selected != p1attackCard || tutorialStep != 18)) {
						game.getCallback().showStickToTutorial();
						
						return;
					}
					
					if(isTutorial) {
						setTutorialStep(19);
					}
					
			        // The evolution card spins onto the base card over two seconds; the swap
			        // happens half a second in.
			        actions.animateRotScale(chosenCard, selected.position.x, selected.position.y, selected.position.z, 
	                		45.0f, 360.0f, 0.2f, 2.0f);

		            Gdx.input.setInputProcessor(null);
					stage.addAction(
							Actions.sequence(
									Actions.delay(0.5f),
									Actions.run(new Runnable() {
										public void run() {
											addUpgradeAffect(selected);
											
											// The base card's Card3D stays in its slot with its
											// own fields; only its card data is replaced.
											selected.tcgeCard = chosenCard.tcgeCard;
											selected.refreshTexture(BattleScreen.this);
							
											Gdx.input.setInputProcessor(inputMultiplexer);
											p1cardHand.remove(chosenCard);
											hideCardView();
											
											// Counts the upgrade under the new card's element,
											// starting from 0 when absent.
											Integer u = upgraded.get(chosenCard.tcgeCard.element);
											int i = u == null ? 0 : u;
											i++;
											upgraded.put(chosenCard.tcgeCard.element, i);
											
						        			chosenCard.dispose();
										}
									})
									));
					
					p1usedCard(chosenCard, selected);
				}
			}else if(openAction == ACTION_PERFORM_HEROACTION && chosenAttack != null) {
				/** select attack **/
				
				if(isTutorial && selected != p1attackCard) {
					game.getCallback().showStickToTutorial();
					
					return;
				}
				
				if(isTutorial && tutorialStep == 17 && selected == p1attackCard) {
					setTutorialStep(18);
				}
				
				// Heal and enforce attacks target the player's own field; the damage branch
				// further down targets the computer's attacker or supporters.
				if(chosenAttack.getAttackType() == CardAttack.CARDATTACK_UNITHEAL && isCardOnYourSide) {
					openedCard.cardUsed = true;
					Gdx.input.setInputProcessor(null);
					stage.addAction(
							Actions.sequence(
								Actions.delay(0.5f),
									Actions.run(new Runnable() {
										public void run() {
											Gdx.input.setInputProcessor(inputMultiplexer);
											hideCardView();
										}
									})
							));
					
					// Does not go through p1performAction, so the turn does not end and state
					// stays 110.
					p1HealAction(chosenAttack.getAttackDmg(), openedCard, selected);
				}else if(chosenAttack.getAttackType() == CardAttack.CARDATTACK_UNITENFORCE && isCardOnYourSide) {
					openedCard.cardUsed = true;
					Gdx.input.setInputProcessor(null);
					stage.addAction(
							Actions.sequence(
								Actions.delay(0.5f),
								Actions.run(new Runnable() {
									public void run() {
										Gdx.input.setInputProcessor(inputMultiplexer);
										hideCardView();
									}
								})
							));
					
					p1EnforceAction(chosenAttack.getAttackDmg(), openedCard, selected);
				}else if(chosenAttack.getAttackType() == CardAttack.CARDATTACK_ALLENFORCE && isCardOnYourSide) {
					/** enforce the selected card and every other card on the own side **/
					
					openedCard.cardUsed = true;
					Gdx.input.setInputProcessor(null);
					stage.addAction(
							Actions.sequence(
								Actions.delay(0.5f),
								Actions.run(new Runnable() {
									public void run() {
										Gdx.input.setInputProcessor(inputMultiplexer);
										hideCardView();
									}
								})
							));
					
					// Enforces the tapped card, every other supporter, and the attacker unless it
					// was the one tapped. Tapping supporter S1 with supporters S1 and S2 and
					// attacker A enforces S1, S2 and A once each; bank cards get nothing.
					p1EnforceAction(chosenAttack.getAttackDmg(), openedCard, selected);
					for(Card3D c : p1supportCard) {
						if(c != selected) {
							p1EnforceAction(chosenAttack.getAttackDmg(), openedCard, c);
						}
					}
					
					if(selected != p1attackCard) {
						p1EnforceAction(chosenAttack.getAttackDmg(), openedCard, p1attackCard);
					}
				}else if(chosenAttack.dealsDamage() && (selected == p2attackCard || p2supportCard.contains(selected))) {
					// p1performAction ends the player's turn by setting state 200.
					p1performAction(chosenAttack, selected);
					if(this.openedCard != null)
						this.openedCard.cardUsed = true;
					
					Gdx.input.setInputProcessor(null);
					
					stage.addAction(
							Actions.sequence(
							Actions.delay(0.5f),
								Actions.run(new Runnable() {
									public void run() {
										Gdx.input.setInputProcessor(inputMultiplexer);
										hideCardView();
									}
								})
							));
				}
			}
			
			// A target tap that matched no branch leaves the view open.
			return;
		}
		
		chosenCard = selected;
		oldPosition = chosenCard.position;

		openCardView(chosenCard, false);
	}

	public void p1HealAction(int dmg, Card3D c, Card3D selected) {
		heal(dmg, c, selected);
	}

	public void p1EnforceAction(int dmg, Card3D c, Card3D selected) {
		enforce(dmg, c, selected);
	}

	/**
	 * The four unit types count as heroes; energy, trainer and other cards do not.
	 */
	public boolean isHero(TcgeCard card) {
		if(card.cardType == TcgeCard.CARDTYPE_HERO || 
				card.cardType == TcgeCard.CARDTYPE_HEROLV2 ||  card.cardType == TcgeCard.CARDTYPE_HEROLV3 || card.cardType == TcgeCard.CARDTYPE_RAREHERO) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds dmg to the target's enforced, which calcDamageFrom subtracts from every later hit; a
	 * star flies to it, and a shield effect appears half a second later.
	 */
	private void enforce(int dmg, final Card3D attacker, final Card3D selected) {
		game.getSoundManager().play(game.sfxenforce);
		
		addStarAnimation(attacker.position, selected.position, 1.5f);
		stage.addAction(
				Actions.sequence(
					Actions.delay(0.5f),
					Actions.run(new Runnable() {
						public void run() {
		addEnforceAnimation(selected.position);
						}
					})
				));
		
		selected.enforced += dmg;
	}

	/**
	 * Lowers the target's damage by dmg, not below 0, and clears paralysis and confusion at once;
	 * the star, glow and +dmg label follow as effects. A card with damage 20 healed by 30 ends at
	 * 0.
	 */
	protected void heal(int dmg, final Card3D attacker, final Card3D selected) {
		game.getSoundManager().play(game.sfxheal);
		
		addStarAnimation(attacker.position, selected.position, 1.5f);
		stage.addAction(
				Actions.sequence(
					Actions.delay(0.5f),
					Actions.run(new Runnable() {
						public void run() {
		addHealAnimation(selected.position);
						}
					})
				));
		
        // The card's table position is projected to the screen and back into stage space; the
        // label then uses stage height minus that y, as the effect helpers do.
        Vector3 pos = cam.project(new Vector3(selected.position));
        pos.z = 0;
		Vector3 labelpos = stage.getCamera().unproject(pos);
		
        final Label dmgLabel = new Label("+" + Integer.toString(dmg), game.whiteFontStyle);
        dmgLabel.setPosition(labelpos.x - (200.0f / 2.0f), stage.getHeight() - labelpos.y);
        dmgLabel.setWidth(200);
        // Labels lower on the stage get a larger font: scale 2 at y 0, 1.5 at y 800.
        dmgLabel.setFontScale(2.0f - (labelpos.y / 1600.0f));
        dmgLabel.setAlignment(Align.center);
        // The label is added half a second later; its rise and fade start only then, because an
        // actor off the stage is not acted on.
        stage.addAction(
				Actions.sequence(
					Actions.delay(0.5f),
					Actions.run(new Runnable() {
						public void run() {
							stage.addActor(dmgLabel);
						}
					})
				));
        dmgLabel.addAction(Actions.sequence(
                Actions.parallel(
                		Actions.moveBy(0, 200, 2.0f),
                		Actions.fadeOut(2.0f)
                		
                		),
                Actions.run(new Runnable() {
                	public void run() {
                		dmgLabel.remove();
                	}
                })
                ));
        
		selected.damage -= dmg;
		
		if(selected.damage < 0) {
			selected.damage = 0;
		}
		
		selected.paralyzed = false;
		selected.crazy = false;
		
		selected.refreshTexture(this);
	}

	/**
	 * Shows a particle effect where the card sits in stage space and plays the roar; the holder is
	 * animated at its own point for one second.
	 */
	private void addUpgradeAffect(Card3D selected) {
        Vector3 posOld = new Vector3(selected.position);
        Vector3 posNew = cam.project(posOld);
        posNew = getStage().getCamera().unproject(posNew);
        posNew.y = getStage().getHeight() - posNew.y;
        
        final EffectHolder eh = new EffectHolder(posNew);
        ParticleEffectActor pe = new ParticleEffectActor(game, "eff1");
        eh.pe = pe;
        eh.update();
        pe.start();
        effects.add(pe);
        game.getSoundManager().play(game.sfxroar);
        
       	actions.animate(eh, posNew.x, posNew.y, posNew.z,
    			0.0f, 1.0f);
	}
	
	private void addHealAnimation(Vector3 selected) {
        Vector3 posOld = new Vector3(selected);
        Vector3 posNew = cam.project(posOld);
        posNew = getStage().getCamera().unproject(posNew);
        posNew.y = getStage().getHeight() - posNew.y;
        
        final EffectHolder eh = new EffectHolder(posNew);
        ParticleEffectActor pe = new ParticleEffectActor(game, "eff2");
        eh.pe = pe;
        eh.update();
        pe.start();
        effects.add(pe);

       	actions.animate(eh, posNew.x, posNew.y, posNew.z,
    			0.0f, 1.0f);
	}

	private void addEnforceAnimation(Vector3 selected) {
        Vector3 posOld = new Vector3(selected);
        Vector3 posNew = cam.project(posOld);
        posNew = getStage().getCamera().unproject(posNew);
        posNew.y = getStage().getHeight() - posNew.y;
        
        final EffectHolder eh = new EffectHolder(posNew);
        ParticleEffectActor pe = new ParticleEffectActor(game, "shield");
        eh.pe = pe;
        eh.update();
        pe.start();
        effects.add(pe);

       	// The shield effect drifts 100 stage units down during its second.
       	actions.animate(eh, posNew.x, posNew.y - 100.0f, posNew.z,
    			0.0f, 1.0f);
	}
	
	/**
	 * Star particle flying from one table position to another along a path, in stage coordinates;
	 * time is the flight length in seconds.
	 */
	private void addStarAnimation(Vector3 from, Vector3 to, float time) {
		Vector3 oldFrom = new Vector3(from);
		Vector3 newFrom = cam.project(oldFrom);
		newFrom = getStage().getCamera().unproject(newFrom);
		newFrom.y = getStage().getHeight() - newFrom.y;
        
        final EffectHolder ehFrom = new EffectHolder(newFrom);
        ParticleEffectActor pe = new ParticleEffectActor(game, "effstar");
        ehFrom.pe = pe;
        ehFrom.update();
        pe.start();
        effects.add(pe);
        
		Vector3 oldTo = new Vector3(to);
		Vector3 newTo = cam.project(oldTo);
		newTo = getStage().getCamera().unproject(newTo);
       
    	actions.animatePath(ehFrom, newTo.x, getStage().getHeight() - newTo.y, newTo.z, 
        		0.0f, time);
	}
	
	private void addBloodSuckAnimation(Vector3 from, Vector3 to, float time) {
		Vector3 oldFrom = new Vector3(from);
		Vector3 newFrom = cam.project(oldFrom);
		newFrom = getStage().getCamera().unproject(newFrom);
		newFrom.y = getStage().getHeight() - newFrom.y;
        
        final EffectHolder ehFrom = new EffectHolder(newFrom);
        ParticleEffectActor pe = new ParticleEffectActor(game, "bloodsuck");
        ehFrom.pe = pe;
        ehFrom.update();
        pe.start();
        effects.add(pe);
        
		Vector3 oldTo = new Vector3(to);
		Vector3 newTo = cam.project(oldTo);
		newTo = getStage().getCamera().unproject(newTo);
       
    	actions.animatePath(ehFrom, newTo.x, getStage().getHeight() - newTo.y, newTo.z, 
        		0.0f, time);
	}
    /**
     * Flies straight from start to end, unlike the vomit and fire helpers below, which follow a
     * path.
     */
    private void addScreamAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "scream");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        actions.animate(holder, p.x, p.y, p.z, 0, duration);
    }

    private void addVomitAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "vomit");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        actions.animatePath(holder, p.x, p.y, p.z, 0, duration);
    }

    private void addFireAnimation(Vector3 start, Vector3 end, float duration) {
        Vector3 v = new Vector3(start);
        cam.project(v);
        getStage().getCamera().unproject(v);
        v.y = getStage().getHeight() - v.y;
        EffectHolder holder = new EffectHolder(v);
        ParticleEffectActor pe = new ParticleEffectActor(game, "fire");
        holder.pe = pe;
        holder.update();
        pe.start();
        effects.add(pe);
        Vector3 p = new Vector3(end);
        cam.project(p);
        getStage().getCamera().unproject(p);
        p.y = getStage().getHeight() - p.y;
        actions.animatePath(holder, p.x, p.y, p.z, 0, duration);
    }

    /**
     * Shows the view for a tapped card. The first chain lifts a hand or field card and sets
     * openAction for what it can do in the player's turn, or shows an enlarged image otherwise;
     * the second chain adds the prompt and orbs that fit the current state. It ends with cardOpen
     * set, so the next tap is read as a target.
     */
    private void openCardView(Card3D c, boolean p1) {
        if(cardOpen){
            hideCardView();
        }
        chosenAttack = null;
        stage.addActor(modalOverlay);
        openAction = 0;
        // An evolution card from the hand: it is usable only if the card it comes from is on the
        // player's field; the upgrade itself happens when that card is tapped in choseCard.
        if (state == GAME_TURN1 && p1cardHand.contains(c) && (c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV2 || c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV3)) {
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            boolean supportUpgrade = false;
            if (p1attackCard.tcgeCard.id == c.tcgeCard.comesFrom) supportUpgrade = true;
            if (!supportUpgrade) {
                for (Card3D i : p1supportCard) {
                    if (i.tcgeCard.id == c.tcgeCard.comesFrom) {
                        supportUpgrade = true;
                    }
                }
            }
            if (!supportUpgrade) {
                for (Card3D i : p1bankCard) {
                    if (i.tcgeCard.id == c.tcgeCard.comesFrom) {
                        supportUpgrade = true;
                    }
                }
            }
            // Loads the base card only for its name in the prompt.
            TcgeCard to = game.loadCard(c.tcgeCard.comesFrom);
            if (!supportUpgrade) {
                overlayLabel.setText(game.msg.format("canNotUpgrade", to.getName(game.msg.get("language"))));

            } else {
                overlayLabel.setText(game.msg.format("selectForUpgrade", to.getName(game.msg.get("language"))));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = ACTION_UPGRADE_HERO;
        } else if (state == GAME_TURN1 && c.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY && p1cardHand.contains(c)) {  //energy
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            if (!energyApplied) {
                overlayLabel.setText(game.msg.get("selectForEnergy"));
            } else {
                overlayLabel.setText(game.msg.get("energyOncePerTurn"));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = ACTION_PUT_ENERGY;
        } else if (state == GAME_TURN1 && (c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL60 || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL30 || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_ADD20POWER || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_ADD20DEFENSE) && p1cardHand.contains(c)) {  //one action
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            overlayLabel.setText(game.msg.get("selectForAction"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = ACTION_PUT_ENERGY;
        } else if (state == GAME_TURN1 && (c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_PICK2CARDS || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL10MULTI || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FIND2ENERGY || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_CHANGECARDS || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDBASICTROOP || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDANYTROOP || c.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_REVIVE) && p1cardHand.contains(c)) {  //action card asking for confirmation
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            overlayLabel.setText(game.msg.get("useThisCard"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            stage.addActor(yesOrb);
            modalOverlay.setHeight(200);
            openAction = ACTION_USE_CARD;
        } else if (state == GAME_TURN1 && !c.paralyzed && (c.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO || c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV2 || c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV3 || c.tcgeCard.cardType == TcgeCard.CARDTYPE_RAREHERO) && (p1attackCard == c || p1supportCard.contains(c))) {
            openedCardPos.set(c.position);
            openedCard = c;
            actions.animate(openedCard, -.65f, -2f, 8.75f, 64, 2f);
            if (!openedCard.cardUsed) {
                overlayLabel.setText(game.msg.get("heroActionInfo"));
            } else {
                overlayLabel.setText(game.msg.get("cardUsed"));
            }
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            modalOverlay.setHeight(200);
            openAction = ACTION_PERFORM_HEROACTION;
            stage.addAction(Actions.sequence(Actions.delay(.5f), Actions.run(new Runnable() {
                public void run() {
                    // A view closed, or another card opened, in the meantime adds nothing.
                    if (openedCard != c) {
                        return;
                    }
                    modalCardAction.setColor(1, 1, 1, 0);
                    stage.addActor(modalCardAction);
                    modalCardAction.addAction(Actions.alpha(.4f, .5f));
                    for (Image i : openCardAttacks) {
                        i.remove();
                    }
                    openCardAttacks.clear();
                    TextureRegion cardFace = game.getCardFor(c.tcgeCard);
                    // This runs half a second later, so the card may have been used in the
                    // meantime, and then no buttons are built.
                    if (openedCard != null && !openedCard.cardUsed) {
                        int pos = 0;
                        int npos = 0;
                        for (final CardAttack ca : c.tcgeCard.getAttacks()) {
                            String desc = ca.getDesc(game.msg.get("language"));
                            if (c.canPerform(ca)) {
                                // Cuts the attack's band out of the card face: 50 units per attack
                                // and 50 more for a description, counted down from 239. The first
                                // attack without a description is y 239, height 50; with one it is
                                // y 189, height 100. pos also advances for attacks the card cannot
                                // perform, so later bands stay aligned.
                                TextureRegion attack = new TextureRegion(cardFace.getTexture(), 25, 239 - (pos * 50 + ((desc != null && !"".equals(desc)) ? 50 : 0)), 550, 50 + ((desc != null && !"".equals(desc)) ? 50 : 0));
                                // Flipped vertically, as every card face region in this class is.
                                attack.flip(false, true);
                                final Image attackImage = new Image(attack); //attack
                                // Buttons stack downward from 750 with 4 units between them.
                                attackImage.setPosition(0, 750 - (attackImage.getHeight() + npos));
                                attackImage.setScale(.5f);
                                attackImage.addAction(Actions.scaleTo(1, 1, .5f, Interpolation.bounceOut));
                                attackImage.setTouchable(Touchable.enabled);
                                attackImage.addListener(new ClickListener() {
                                    public void clicked(InputEvent event, float x, float y) {
                                        super.clicked(event, x, y);
                                        clickedAction(attackImage, ca);
                                    }
                                });
                                openCardAttacks.add(attackImage);
                                stage.addActor(attackImage);
                                npos += attackImage.getHeight() + 4;

                            }
                            pos++;
                            if (desc != null && !"".equals(desc)) pos++;
                        }
                        // The retreat band is cut from near the bottom of the card face and shown
                        // at y 470.
                        if (c.canRetreat()) {
                            TextureRegion attack = new TextureRegion(cardFace.getTexture(), 25, 10, 550, 70); //Retreat
                            attack.flip(false, true);
                            Image image = new Image(attack);
                            image.setPosition(0, 470);
                            image.setScale(.5f);
                            image.addAction(Actions.scaleTo(1, 1, .5f, Interpolation.bounceOut));
                            image.setTouchable(Touchable.enabled);
                            image.addListener(new ClickListener() {
                                public void clicked(InputEvent event, float x, float y) {
                                    super.clicked(event, x, y);
                                    retreatClicked();
                                }
                            });
                            stage.addActor(image);
                            openCardAttacks.add(image);
                        }
                    }
                    if (isTutorial && tutorialStep == 5) {
                        tutorialText.setText(game.msg.get("tutorial5_2"));
                    }
                }
            })));
        } else {
            // Any other card is only shown as a big image that grows from where the card lies to
            // (160, 500).
            TextureRegion ct = new TextureRegion(c.front.getTexture());
            ct.flip(false, true);
            modalOverlay.setHeight(getStage().getHeight());
            chosenCardImage = new Image(ct);
            // Start height by where the card is: 100 for the player's hand and field, 500 for the
            // bank, 900, 1100 and 1250 for the computer's attacker, supporters and bank;
            // hideCardView shrinks it back to the same place.
            int px = 100;
            if (p1bankCard.contains(c)) px = 500;
            if (c == p2attackCard) {
                px = 900;
            } else if (p2supportCard.contains(c)) {
                px = 1100;
            } else if (p2bankCard.contains(c)) {
                px = 1250;
            }
            // Table x to stage x is 460 + x * 125, so a bank card at x -1.8 starts at 235.
            chosenCardImage.setPosition(460 + c.position.x * 125, px);
            chosenCardImage.setScale(0);
            chosenCardImage.addAction(Actions.parallel(Actions.scaleTo(1, 1, .5f), Actions.moveTo(160, 500, .5f)));
            chosenCardImage.setTouchable(Touchable.disabled);
            stage.addActor(chosenCardImage);
            // A bank card may go to support (1003), a hand card to the bank (1004); anything else
            // is view only (1005).
            openAction = p1bankCard.contains(c) ? 1003 : (p1cardHand.contains(c) ? 1004 : 1005);
            // A paralyzed card can only be viewed.
            if (c.paralyzed) {
                openAction = ACTION_VIEW;
                overlayLabel.setText(game.msg.get("cardParalyzed"));
                stage.addActor(overlayLabel);
            }
            if (openAction == ACTION_VIEW) stage.addActor(noOrb);
        }
        // While a new attacker is being chosen, the player's supporters and bank cards can be
        // confirmed as the attacker.
        if (state == GAME_CHOOSENEWATTACK2 && (p1supportCard.contains(c) || (p1bankCard.contains(c)))) {
            overlayLabel.setText(game.msg.get("acceptAttacker"));
            stage.addActor(overlayLabel);
            stage.addActor(noOrb);
            stage.addActor(yesOrb);
        }
        // In the opening, the starter and later the bank cards must be plain heroes with no base
        // card.
        if (state == STATE_START4 && p1cardHand.contains(c)) {
            if (c.tcgeCard.cardType != TcgeCard.CARDTYPE_HERO || c.tcgeCard.comesFrom != 0) {
                overlayLabel.setText(game.msg.get("onlyBasicStarter"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            } else {
                overlayLabel.setText(game.msg.get("acceptStarter"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
                stage.addActor(yesOrb);
            }
        } else if (state == STATE_START7 && p1cardHand.contains(c)) {
            if (c.tcgeCard.cardType != TcgeCard.CARDTYPE_HERO || c.tcgeCard.comesFrom != 0) {
                overlayLabel.setText(game.msg.get("onlyBasicBank"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            } else {
                overlayLabel.setText(game.msg.get("acceptBank"));
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
                stage.addActor(yesOrb);
            }
        } else if (state == GAME_TURN1) {
            // During the turn a basic hero from the hand may be banked while fewer than four cards
            // are there.
            if ((c.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO || c.tcgeCard.cardType == TcgeCard.CARDTYPE_RAREHERO) && c.tcgeCard.comesFrom == 0 && p1cardHand.contains(c)) {
                if (p1bankCard.size() < 4) {
                    overlayLabel.setText(game.msg.get("acceptBank"));
                    stage.addActor(overlayLabel);
                    stage.addActor(yesOrb);
                } else {
                    overlayLabel.setText(game.msg.get("max4Bank"));
                    stage.addActor(overlayLabel);
                }
                stage.addActor(noOrb);
            } else if ((c.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO || c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV2 || c.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV3 || c.tcgeCard.cardType == TcgeCard.CARDTYPE_RAREHERO) && p1bankCard.contains(c)) {
                if (c.cardUsed) {
                    overlayLabel.setText(game.msg.get("cardUsed"));
                } else {
                    if (p1supportCard.size() <= 1) {
                        overlayLabel.setText(game.msg.get("sendAsSupporter"));
                        stage.addActor(yesOrb);
                        openAction = ACTION_SEND_TO_SUPPORT;
                    } else {
                        overlayLabel.setText(game.msg.get("maxSupportReached"));
                    }
                }
                stage.addActor(overlayLabel);
                stage.addActor(noOrb);
            }
        }
        cardOpen = true;
    }

    /**
     * Pulls the opened hero back to the bank, paying its withdraw cost in energy cards. If it was
     * the attacker, state 1006 asks for a new one, and retreated lets yesPressed go on with the
     * turn afterwards.
     */
    protected void retreatClicked() {
        if (isTutorial) {
            game.getCallback().showStickToTutorial();
            return;
        }
        openedCard.cardUsed = true;
        for (int i = 0; i < openedCard.tcgeCard.withdraw; i++) {
            p1removeEnergy(openedCard);
        }
        if (openedCard == p1attackCard) {
            p1attackCard = null;
            p1bankCard.add(openedCard);
            state = GAME_CHOOSENEWATTACK1;
            retreated = true;
        } else {
            p1supportCard.remove(openedCard);
            p1bankCard.add(openedCard);
        }
        orderP1Bank();
        openedCard = null;
        hideCardView();
        waitTimer = 1;
    }

    /**
     * Handles a tap on one of the opened hero's attack buttons: keeps only that button, collects
     * the valid targets and either fires at the only one or waits for a tap on a target.
     */
    private void clickedAction(Image selectedAction, final CardAttack attack) {
        if (isTutorial) {
            // The tutorial allows steps 5 and 9 with any attack and the other listed steps only
            // with the listed attack id; a refused id is logged.
            if(tutorialStep!=5 &&
                    tutorialStep!=9 &&
                    !(tutorialStep==12 && attack.getId()==199) &&
                    !(tutorialStep==18 && attack.getId()==196) &&
                    !(tutorialStep==15 && attack.getId()==199) &&
                    !(tutorialStep==17 && attack.getId()==204) &&
                    !(tutorialStep==19 && attack.getId()==207) &&
                    !(tutorialStep==21 && attack.getId()==207)){
                Gdx.app.log("ZombieWars", "CardAttack-ID:"+attack.getId());
                game.getCallback().showStickToTutorial();
                return;
            }
        }
        chosenAttack = attack;
        for (Image i : openCardAttacks) {
            if (i != selectedAction) {
                i.remove();
            }
        }
        openCardAttacks.clear();
        modalCardAction.remove();
        targets.clear();
        // Single-target attacks list the computer's attacker and supporters, area attacks also its
        // bank, and ALLUNITHIT every card on both sides; heal, protect and enforce list the
        // player's attacker and supporters, and self moves only chosenCard.
        switch (attack.getAttackType()) {
            case CardAttack.CARDATTACK_SINGLEATTACK:
            case CardAttack.CARDATTACK_SINGLEATTACKSELFHURT:
            case CardAttack.CARDATTACK_MULTIATTACK:
            case CardAttack.CARDATTACK_MULTIATTACKSELFHURT:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKPARALYZE:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKSENDBANK:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKALLBANK:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_ALLENEMYHIT:
            case CardAttack.CARDATTACK_ALLENEMYHITSELFHURT:
                targets.addAll(getAllEnemies());
                break;
            case CardAttack.CARDATTACK_ALLUNITHIT:
                targets.addAll(getAllUnits());
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY:
            case CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY:
            case CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_SELFHEAL:
                targets.add(chosenCard);
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKCONFUSE:
            case CardAttack.CARDATTACK_SINGLEATTACKBLOCK:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_UNITHEAL:
            case CardAttack.CARDATTACK_ALLHEAL:
                targets.addAll(getActiveUnits());
                break;
            case CardAttack.CARDATTACK_UNITPROTECT:
            case CardAttack.CARDATTACK_ALLPROTECT:
                targets.addAll(getActiveUnits());
                break;
            case CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE:
                targets.addAll(getActiveEnemies());
                break;
            case CardAttack.CARDATTACK_SELFPROTECT:
                targets.add(chosenCard);
                break;
            case CardAttack.CARDATTACK_UNITENFORCE:
                targets.addAll(getActiveUnits());
                break;
            case CardAttack.CARDATTACK_ALLENFORCE:
                targets.addAll(getActiveUnits());
                break;
        }
        // With no supporters on the computer's side a single attack has only the attacker as
        // target and fires at once.
        if (targets.size() == 1) {
            selectedAction.remove();
            p1performAction(attack, targets.get(0));
        } else {
            openAction = ACTION_PERFORM_HEROACTION;
            performAction = attack;
            overlayLabel.setText(game.msg.get("selectActionTarget"));
            // The kept button grows and moves up while the player picks the target.
            selectedAction.addAction(Actions.parallel(Actions.moveTo(0, 200, .5f), Actions.scaleTo(1.8f, 1.8f, .5f)));
            this.selectedAction = selectedAction;
        }
    }



    /**
     * Carries out a computer move. A confused attacker, outside pvp and on a coin flip, may switch
     * its target to one of the computer's own bank or support cards: each card gets its own coin
     * flip and the last winner is used, so later cards in the lists are more likely.
     */
    protected void p2performAction(Card3D attackingCard, final CardAttack attack, Card3D target) {

        Card3D target2 = target;
        if (!pvp && attackingCard.crazy && MathUtils.randomBoolean()) {
            for (Card3D p2 : p2bankCard) {
                if (MathUtils.randomBoolean())
                    target2 = p2;
            }
            for (Card3D p2 : p2supportCard) {
                if (MathUtils.randomBoolean())
                    target2 = p2;
            }
        }
        final Card3D target3 = target2;

        // A banner with the attack name pops up for two seconds in total and removes itself.
        final Group actg = new Group();
        actg.setSize(800, 100);
        actg.addActor(new Image(game.actg));

        Label label = new Label(attack.getName(game.msg.get("language")), game.whiteFontStyle);
        label.setWidth(800);
        label.setAlignment(Align.center);
        label.setPosition(0, 20);
        actg.addActor(label);

        actg.setOrigin(400, 50);
        actg.setScale(0);
        actg.setPosition(stage.getWidth()/2 - 400, 400);
        actg.addAction(Actions.sequence(Actions.scaleTo(1, 1, 0.5f),
                Actions.delay(1),
                Actions.scaleTo(0, 0, 0.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        actg.remove();
                    }
                })));
        stage.addActor(actg);


        // Used for this turn before anything animates.
        attackingCard.cardUsed = true;

        // selected attack is a attacking move -> do the animation
        if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACK || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY ||
                attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE ||
                attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE ||
                attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT ||
                attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK ||
                attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK || attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE)
        {
            if (game.doDebug)
                Gdx.app.log("ZombieWars", "p2 attacking card at " + target3.position.x + ", " + target3.position.y);
            openedCardPos.set(attackingCard.position);
            // Damage is fixed now, from enforcements and attachments as they are at the call, and
            // dealt at impact.
            final int damage = calcDamageFrom(attackingCard, attack, target3);
            // performAnimation returns how long the attack takes; onDone runs at its impact and
            // deals the damage and the attack's extra effect.
            waitTimer = performAnimation(attack.getAttackAnimation(), attackingCard, target3, new Runnable() {
                @Override
                public void run() {
                    if (attackingCard == p2attackCard) {
                        actions.animate(p2attackCard, 0f, 1.0f, 1.01f, 0, 2.0f);
                    } else if (p2supportCard.contains(attackingCard)) {
                        orderP2Support();
                    } else if (p2bankCard.contains(attackingCard)) {
                        orderP2Bank();
                    }
                    if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY) {
                        p2removeEnergy(attackingCard);
                        attackingCard.refreshTexture(BattleScreen.this);
                    } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY) {
                        p1removeEnergy(target3);
                        p2removeEnergy(attackingCard);
                        attackingCard.refreshTexture(BattleScreen.this);
                    } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL) {
                        heal(10, attackingCard, attackingCard);
                    } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE) {
                        enforce(10, attackingCard, attackingCard);
                    }
                    target3.addDamage(damage, BattleScreen.this);
                    showDamage(target3, attack, damage);

                    if (target3.getTotalHp() <= 0) {

                        die(target3); // Card died
                        if (!pvp) {
                            pickP2Cards(1);
                            orderP2HandCards();
                        }

                    } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE) {
                        paralyze(target3);
                    } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE) {
                        crazy(target3);
                    }

                }
            });
            // Input stays off until a second after the animation ends.
            blockUI(waitTimer+1.0f);

            // add recoil damage
            if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                    attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                attackingCard.addDamage(10, BattleScreen.this);
                                showDamage(attackingCard, attack, 10);
                                if (attackingCard.getTotalHp() <= 0) {
                                    die(attackingCard);
                                }
                            }
                        })
                ));
            }

            if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // A target that is neither p2's active nor support card, or that
                                // is dead, is treated as a p1 card. Only a living p1 active or
                                // support card goes to p1's bank. Losing the active p1 card also
                                // switches state to 1006.
                                if ((target3 != p2attackCard && !p2supportCard.contains(target3))
                                        || target3.getTotalHp() <= 0) {
                                    if (target3 == p1attackCard || p1supportCard.contains(target3)) {
                                        if (target3 == p1attackCard) {
                                            p1attackCard = null;
                                        }
                                        if (target3.getTotalHp() > 0) {
                                            sendToBank(target3);
                                        }
                                        orderP1Bank();
                                        if (p1attackCard == null) {
                                            state = GAME_CHOOSENEWATTACK1;
                                        }
                                    }
                                } else {
                                    if (target3 == p2attackCard)
                                        pickNewP2();
                                    sendToP2Bank(target3);
                                    orderP2Bank();
                                }
                            }
                        })
                ));
            }

            // Area hits deal 10 to every player card on the field and bench except the main
            // target. The flags are cleared now, before the impact callback, so no weakness or
            // resistance label shows even on the main target.
            if (attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT || attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                    attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, true);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                                for (Card3D p1 : p1bankCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

            // ALLUNITHIT also hits the computer's own cards except the main target.
            if (attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, true);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, true);
                                    }
                                }
                                for (Card3D p2 : p2bankCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

            // Multi attacks hit the player's attacker and supporters, not the bank.
            if (attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT || attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, true);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, true);
                                    }
                                }
                            }
                        })
                ));
            }

        } else if (attack.getAttackType() == CardAttack.CARDATTACK_UNITHEAL) {
            heal(attack.getAttackDmg(), attackingCard, target3);
            attackingCard.cardUsed = true;
            waitTimer = 3;
        } else {
            waitTimer = 1.0f;
            blockUI(waitTimer);
            Gdx.app.log("ZombieWars", "p2performAction: Unknown attack type " + attack.getAttackType());
        }

    }

    /**
     * The damage is shown with no attack attached. A death here makes the side that dealt the
     * damage draw one card; p2 draws only outside pvp.
     */
    private void dealDamageTo(Card3D p1, int damage, boolean isP2) {
        p1.addDamage(damage, this);
        showDamage(p1, null, damage);

        if (p1.getTotalHp() <= 0) {

            die(p1); // Card died

            // The side that dealt the damage draws; player one's kills also count for his
            // attacker's element.
            if (!isP2) {
                if (p1attackCard != null) {
                    final Integer integer = killedEnemies.get(p1attackCard.tcgeCard.element);
                    killedEnemies.put(p1attackCard.tcgeCard.element, (integer == null ? 0 : integer) + 1);
                }
                orderP1Handcards();
                pickP1Cards(1, true);
            } else if (!pvp) {
                pickP2Cards(1);
                orderP2HandCards();
            }
        }
    }

    /**
     * removeEnergy yields an element id; when findEnergy has an energy card for it, that card
     * appears at the given card's position and goes to the computer's done pile.
     */
    protected void p2removeEnergy(Card3D attackingCard) {
        Card p2card = findEnergy(attackingCard.removeEnergy());
        if (p2card != null) {
            Card3D doneCard = new Card3D(p2card, this);
            doneCard.angle = attackingCard.angle;
            doneCard.rotation = attackingCard.rotation;
            doneCard.position.set(attackingCard.position);
            doneCard.environment = environment;
            sendToP2Done(doneCard);
        }
    }

    /**
     * Uses chosenCard as the attacker.
     */
    protected void p1performAction(CardAttack theAction, final Card3D target) {
        p1performAction(chosenCard, theAction, target);
    }

    /**
     * Carries out the player's move and always ends the turn by moving to state 200; special
     * attacks leave the card unused.
     */
    protected void p1performAction(final Card3D attackingCard, final CardAttack theAction, final Card3D target) {


        Card3D target2 = target;
        // Same confused-target rule as in p2performAction, with the player's own bank and
        // supporters.
        if (!pvp && attackingCard.crazy && MathUtils.randomBoolean()) {
            for (Card3D p1 : p1bankCard) {
                if (MathUtils.randomBoolean())
                    target2 = p1;
            }
            for (Card3D p1 : p1supportCard) {
                if (MathUtils.randomBoolean())
                    target2 = p1;
            }
        }
        final Card3D target3 = target2;

        if (!theAction.isSpecial()) {
            attackingCard.cardUsed = true;
        }

        // selected attack is a attacking move -> do the animation
        if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACK || theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY ||
                theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL || theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE ||
                theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY || theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE ||
                theAction.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT || theAction.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT ||
                theAction.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT || theAction.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK ||
                theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK || theAction.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT || theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE)
        {
            // The damage is counted for the result under the attacker's element before it is
            // dealt.
            final int damage = calcDamageFrom(attackingCard, theAction, target3);
            final Integer integer = dealtDamage.get(attackingCard.tcgeCard.element);
            Integer newValue = integer == null ? 0 : integer;
            dealtDamage.put(attackingCard.tcgeCard.element, newValue + damage);

            waitTimer = performAnimation(theAction.getAttackAnimation(), attackingCard, target3,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY) {
                                p2removeEnergy(target3);
                                p1removeEnergy(attackingCard);
                                attackingCard.refreshTexture(BattleScreen.this);
                            }
                            target3.addDamage(damage, BattleScreen.this);
                            showDamage(target3, theAction, damage);
                            hideCardView();

                            if (target3.getTotalHp() <= 0) {

                                final Integer integer = killedEnemies.get(attackingCard.tcgeCard.element);
                                Integer newValue = integer == null ? 0 : integer;
                                killedEnemies.put(attackingCard.tcgeCard.element, newValue + 1);

                                die(target3); // Card died

                                orderP1Handcards();
                                // A kill makes the player draw one card face up.
                                pickP1Cards(1, true);

                            } else if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE) {
                                paralyze(target3);
                            } else if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE) {
                                crazy(target3);
                            } else if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL) {
                                heal(10, attackingCard, attackingCard);
                            } else if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE) {
                                enforce(10, attackingCard, attackingCard);
                            }
                        }
                    });
            blockUI(waitTimer+1.0f);

            for (Image i : openCardAttacks) {
                i.remove();
            }
            openCardAttacks.clear();
            modalCardAction.remove();

            if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY) {
                // The player's cost is paid at once, while the computer pays it at impact.
                p1removeEnergy(attackingCard);
            }

            // add recoil damage
            if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT || theAction.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                    theAction.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT || theAction.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                attackingCard.addDamage(10, BattleScreen.this);
                                showDamage(attackingCard, theAction, 10);
                                hideCardView();
                                if (attackingCard.getTotalHp() <= 0) {
                                    die(attackingCard); // Card died
                                }
                            }
                        })
                ));
            }

            // As in p2performAction, except that a living computer attacker is replaced by
            // pickNewP2 first, then added to the bank and moved straight into the last slot.
            if (theAction.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK) {
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if ((target3 != p2attackCard && !p2supportCard.contains(target3))
                                        || target3.getTotalHp() <= 0) {
                                    if (target3 == p1attackCard || p1supportCard.contains(target3)) {
                                        if (target3 == p1attackCard) {
                                            p1attackCard = null;
                                        }
                                        if (target3.getTotalHp() > 0) {
                                            sendToBank(target3);
                                        }
                                        orderP1Bank();
                                        if (p1attackCard == null) {
                                            state = GAME_CHOOSENEWATTACK1;
                                        }
                                    }
                                } else if (target3 == p2attackCard) {
                                    // pickNewP2 runs before the target joins the bank, so it
                                    // cannot pick the target again.
                                    pickNewP2();
                                    target3.cardUsed = true;
                                    p2bankCard.add(target3);
                                    // Last slot x is (pos - 1.5) * 1.2, 1.8 when the bank then
                                    // holds four.
                                    int pos = p2bankCard.size() - 1;
                                    actions.animate(p2bankCard.get(pos), ((pos - 1.5f) * 1.2f), 3f, 1.01f, 0, 2.0f);
                                } else {
                                    sendToP2Bank(target3);
                                }
                            }
                        })
                ));
            }

            if (theAction.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT || theAction.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT ||
                    theAction.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, false);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                                for (Card3D p2 : p2bankCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }

            if (theAction.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p1attackCard && p1attackCard != null) {
                                    dealDamageTo(p1attackCard, 10, false);
                                }
                                for (Card3D p1 : p1supportCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, false);
                                    }
                                }
                                for (Card3D p1 : p1bankCard) {
                                    if (target3 != p1) {
                                        dealDamageTo(p1, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }

            if (theAction.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK || theAction.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT) {
                hasWeakness = false;
                hasResistence = false;
                stage.addAction(Actions.sequence(
                        Actions.delay(waitTimer),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (target3 != p2attackCard && p2attackCard != null) {
                                    dealDamageTo(p2attackCard, 10, false);
                                }
                                for (Card3D p2 : p2supportCard) {
                                    if (target3 != p2) {
                                        dealDamageTo(p2, 10, false);
                                    }
                                }
                            }
                        })
                ));
            }
        } else if (theAction.getAttackType() == CardAttack.CARDATTACK_UNITHEAL) {
            // A heal with no target heals the attacker.
            if (target3 == null) {
                heal(theAction.getAttackDmg(), attackingCard, attackingCard);
            } else {
                heal(theAction.getAttackDmg(), attackingCard, target3);
            }
            waitTimer = 1f;
            blockUI(waitTimer);
            hideCardView();
        } else {
            Gdx.app.log("ZombieWars", attackingCard.tcgeCard.getName("en") + " performing undefined action: " + theAction.getId());
            waitTimer = 1.0f;
            blockUI(waitTimer);
            hideCardView();
        }

        // Every move, even an unknown one, ends the player's turn.
        doneOrb.setLight(false);

        state = GAME_PRETURN1_2;
    }

    private void p1removeEnergy(Card3D attackingCard) {
        Card p1card = findEnergy(attackingCard.removeEnergy());
        if (p1card != null) {
            Card3D doneCard = new Card3D(p1card, this);
            doneCard.angle = attackingCard.angle;
            doneCard.rotation = attackingCard.rotation;
            doneCard.position.set(attackingCard.position);
            doneCard.environment = environment;
            sendToP1Done(doneCard);
            attackingCard.refreshTexture(this);
        }
    }

    /**
     * Paralyses on a coin flip outside pvp; in pvp only when paralyze was set, which it then
     * clears.
     */
    public void paralyze(Card3D target) {
        if ((pvp && paralyze) || (!pvp && MathUtils.randomBoolean())) {
            target.paralyzed = true;
            target.refreshTexture(this);
            this.paralyze = false;
        }
    }

    public void crazy(Card3D target) {
        target.crazy = true;
        target.refreshTexture(this);
    }

    /**
     * Moves the source toward the target, plays the effect for the animation id, runs onDone at
     * impact and returns the seconds the whole sequence takes, which callers put into waitTimer.
     * Impact comes 0.5 seconds in for most ids, 0.25 for 8, 0.4 for 10, 0.75 for 6 and 15 and
     * about 1.55 for 4; the return is 2 for 3, 9, 16 and 11, 3 for 12, 2.5 for 4 and 1.5
     * otherwise.
     */
    public float performAnimation(final int animation, final Card3D source, final Card3D target, final Runnable onDone) {
        float waited = 1.5f;

        if (animation == 3) {
            // Spins and shrinks onto the target, a little to its left.
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxscratch);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    // The scratch effect starts up and right of the card and sweeps 125 left and
                    // 200 down.
                    vector.x += 75;
                    vector.y += 100;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "scratch");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x - 125, vector.y - 200, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 9) {
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxroar);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "bloodbath");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 16) {
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 360f, 0f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxexplosion);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "explosion");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 11) {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxhit1);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "purplewhirl");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x, vector.y, vector.z, 0, 1);
                }
            })));
            waited = 2.f;
        } else if (animation == 12) {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);

            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();

                    game.getSoundManager().play(game.sfxscream);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "swirl");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animateThenWait(holder, vector.x, vector.y, vector.z, 0, 2f, 3f);
                }
            })));
            waited = 3.f;
        } else if (animation == 8) {
            // Blood flows from the target back to the attacker.
            addBloodSuckAnimation(target.position, source.position, 1f);

            stage.addAction(Actions.sequence(Actions.delay(0.25f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxslurp);
                    onDone.run();
                }
            })));
        } else if (animation == 10) {
            // Four waves of scream, 0.2 seconds apart, from the target toward the attacker; impact
            // comes with the third.
            addScreamAnimation(target.position, source.position, 2f);

            game.getSoundManager().play(game.sfxscream);
            stage.addAction(Actions.sequence(Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                }
            }), Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                    onDone.run();
                }
            }), Actions.delay(0.2f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    addScreamAnimation(target.position, source.position, 2f);
                }
            })));
        } else if (animation == 6) {
            addVomitAnimation(source.position, target.position, 1f);
            game.getSoundManager().play(game.sfxvomit);
            stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            })));
        } else if (animation == 15) {
            addFireAnimation(source.position, target.position, 1f);
            game.getSoundManager().play(game.sfxvomit);
            stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    onDone.run();
                }
            })));
        } else if (animation == 4) {
            // Three spins with angles 359, 358 and 357 and blood sprayed both ways after the
            // second; impact follows the third.
            actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 359f, 0.75f, 2);
            game.getSoundManager().play(game.sfxscratch);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 225f, 358f, 0.75f, 2);

                    game.getSoundManager().play(game.sfxroar);

                    Vector3 vector = new Vector3(target.position);

                    cam.project(vector);
                    getStage().getCamera().unproject(vector);

                    vector.y = getStage().getHeight() - vector.y;
                    EffectHolder holder = new EffectHolder(vector);
                    ParticleEffectActor pe = new ParticleEffectActor(game, "blood");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);

                    actions.animate(holder, vector.x - 100, vector.y - 200, vector.z, 0, 1);


                    holder = new EffectHolder(vector);
                    pe = new ParticleEffectActor(game, "blood");
                    holder.pe = pe;
                    holder.update();
                    pe.start();
                    effects.add(pe);
                    actions.animate(holder, vector.x + 100, vector.y + 200, vector.z, 0, 1);
                }
            }), Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    actions.animateRotScale(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 357f, 0.75f, 2);
                }
            }), Actions.delay(0.55f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (onDone != null)
                        onDone.run();
                }
            })));
            waited = 2.5f;
        } else if (animation == 1) {
            float angle;
            // Computer cards bite at angle 0, the player's at 180.
            if (source == p2attackCard || p2supportCard.contains(source) || p2bankCard.contains(source))
                angle = 0f;
            else
                angle = 180f;

            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, angle, 2);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxbite);
                    onDone.run();
                }
            })));
        } else {
            actions.animate(source, target.position.x - 0.25f, target.position.y, 1f, 45f, 2);
            stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    game.getSoundManager().play(game.sfxhit1);
                    onDone.run();
                }
            })));
        }

        return waited;
    }

    /**
     * Hand slots at x = i - 3, so seven cards span -3 to 3 on y -6.
     */
    protected void orderP1Handcards() {
        for (int i = 0; i < p1cardHand.size(); i++) {
            Card3D card = p1cardHand.get(i);

            actions.animate(card, i - 3, -6, 1.1f, 0, 1);
        }
    }

    /**
     * Kills a card: its energies and attachment go to its owner's done pile at once, then half a
     * second later the card itself follows, the opposing kill count rises and the battle may end.
     */
    private void die(final Card3D card) {
        if (ZombieWars.doDebug) Gdx.app.log("ZombieWars", card.tcgeCard.getName("en") + " is killed");

        final boolean p1card;

        // A card on none of the player's field lists counts as the computer's.
        if (p1attackCard == card || p1supportCard.contains(card) || p1bankCard.contains(card))
            p1card = true;
        else
            p1card = false;

        // Every loaded energy becomes an energy card for the owner's done pile.
        while (card.getTotalEnergy() > 0) {
            int eleID = card.removeEnergy();
            Card energy = findEnergy(eleID);
            if (energy != null) {
                Card3D energy3D = new Card3D(energy, this);
                energy3D.angle = card.angle;
                energy3D.rotation = card.rotation;
                energy3D.position.set(card.position);
                energy3D.environment = environment;

                if (p1card)
                    sendToP1Done(energy3D);
                else
                    sendToP2Done(energy3D);
            }
        }

        if (card.attached != null) {
            Card attach;
            if (p1card)
                attach = new Card(card.attached, p1Back, p1Back);
            else
                attach = new Card(card.attached, p2Back, p2Back);

            Card3D energy3D = new Card3D(attach, this);
            energy3D.angle = card.angle;
            energy3D.rotation = card.rotation;
            energy3D.position.set(card.position);
            energy3D.environment = environment;

            if (p1card)
                sendToP1Done(energy3D);
            else
                sendToP2Done(energy3D);

            card.attached = null;
        }

        card.refreshDeadTexture(this);

        stage.addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
            @Override
            public void run() {
                if (p1card) {
                    sendToP1Done(card);
                    p1bankCard.remove(card);
                    p1supportCard.remove(card);

                    if (card == p1attackCard)
                        p1attackCard = null;

                    killsP2++;
                    updateP2Kills();

                    // The player loses at the kill target or when no card is left on the field;
                    // the hand is not counted.
                    if (killsP2 >= campaignPart.neededKills)
                        loose();
                    else {
                        if (p1attackCard == null && p1supportCard.isEmpty() && p1bankCard.isEmpty())
                            loose();
                        else {
                            if (p1attackCard == null)
                                state = GAME_CHOOSENEWATTACK1;
                        }
                    }
                } else {
                    sendToP2Done(card);
                    p2bankCard.remove(card);
                    p2supportCard.remove(card);

                    killsP1++;
                    updateP1Kills();

                    if (killsP1 >= campaignPart.neededKills)
                        win();
                    else {
                        // A dead computer attacker is replaced, and pickNewP2 gives the player the
                        // win if none is left.
                        if (card == p2attackCard)
                            pickNewP2();
                    }
                }
            }
        })));
    }
    /**
     * Picks the computer's next attacker: the supporter with the highest positive rateForAttack,
     * then any bank card that rates higher, and the first bank card if no supporter was picked. On
     * a tie a bank card replaces a current pick whose card is a supporter type. With no candidate
     * the player wins; in pvp the slot stays empty here.
     */
    private void pickNewP2() {
        Card3D newAttack = null;
        p2attackCard = null;

        int maxDmg = 0;
        for (Card3D c : p2supportCard) {
            int dmg = rateForAttack(c);
            if (dmg > maxDmg) {
                maxDmg = dmg;
                newAttack = c;
            }
        }

        for (Card3D c : p2bankCard) {
            int dmg = rateForAttack(c);
            if (dmg > maxDmg || newAttack == null || (dmg == maxDmg && newAttack.tcgeCard.isSupporter())) {
                maxDmg = dmg;
                newAttack = c;
            }
        }

        if (newAttack == null) {
            win();
        }else{
            if (!pvp) {
                p2supportCard.remove(newAttack);
                p2bankCard.remove(newAttack);
                orderP2Bank();

                p2attackCard = newAttack;

                game.getSoundManager().play(game.sfxmove);
                actions.animatePath(p2attackCard, 0, 1, 1.01f, 0, 2);
            }
        }
    }

    /**
     * Shows kills against the target, e.g. 2/5.
     */
    protected void updateP2Kills() {
        killsP2Label.setText(killsP2 + "/" + campaignPart.neededKills);
    }

    protected void updateP1Kills() {
        killsP1Label.setText(killsP1 + "/" + campaignPart.neededKills);
    }

    private void sendToP2Done(Card3D card) {
        game.getSoundManager().play(game.sfxtodone);
        // A card that flew in as a played card already stands in the pile; it is moved, not added twice.
        p2doneCards.remove(card);
        p2doneCards.add(card);
        // Cards stack 0.01 higher each on the computer's pile at (-4, 5).
        actions.animate(card, -4, 5, p2doneCards.size() * 0.01f, 0, 2);
    }

    /**
     * The card's running animations are cleared first, so it does not finish an older move after
     * heading to the pile at (3.75, -3).
     */
    protected void sendToP1Done(Card3D card) {
        game.getSoundManager().play(game.sfxtodone);
        p1doneCards.add(card);
        actions.clearFor(card);

        actions.animatePath(card, 3.75f, -3, p1doneCards.size() * 0.01f, 0, 2);
    }

    /**
     * Remaining hp plus the damage of every attack the card can perform now that deals damage and
     * is not special; a card without one scores a tenth. hp 60 with 20 damage and performable
     * attacks of 20 and 30 gives 90; with none it gives 4.
     */
    private int rateForAttack(Card3D card) {
        int rating = (card.tcgeCard.hp - card.damage);
        boolean canAttack = false;
        for (CardAttack a : card.tcgeCard.getAttacks()) {
            if (card.canPerform(a)) {
                if (a.dealsDamage() && !a.isSpecial()) {
                    rating += a.getAttackDmg();
                    canAttack = true;
                }
            }
        }

        if (canAttack)
            return rating;
        else
            return rating / 10;
    }

    /**
     * Order: base damage, +20 for the attacker's power card, -20 for the target's defense card,
     * minus the target's enforcement, floor at 0, then x1.5 for weakness and x0.5 for resistance,
     * each truncated to int. Base 30 with power and 10 enforcement gives 40, and 60 with weakness.
     * Element 0 never triggers either.
     */
    private int calcDamageFrom(Card3D card, CardAttack a, Card3D target) {
        int damage = a.getAttackDmg();

        if (card.attached != null && card.attached.cardSubType == TcgeCard.CARDSUBTYPE_ADD20POWER)
            damage += 20;

        if (target.attached != null && target.attached.cardSubType == TcgeCard.CARDSUBTYPE_ADD20DEFENSE)
            damage -= 20;

        damage -= target.enforced;

        if (damage < 0)
            damage = 0;

        if (target.tcgeCard.weakness > 0 && target.tcgeCard.weakness == card.tcgeCard.element) {
            damage *= 1.5f;
            hasWeakness = true;
        } else
            hasWeakness = false;

        if (target.tcgeCard.resistence > 0 && target.tcgeCard.resistence == card.tcgeCard.element) {
            damage *= 0.5f;
            hasResistence = true;
        } else
            hasResistence = false;

        return damage;
    }

    /**
     * First energy card of that element in the card list from the callback, as a new Card with the
     * player's back, also for the computer's pile; null when none matches.
     */
    private Card findEnergy(int eleID) {
        for (TcgeCard c : game.getCallback().getCards())
            if (c.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY && c.element == eleID)
                return new Card(c, p1Back, p1Back);

        return null;
    }

    /**
     * Floats a red damage number and, when calcDamageFrom set them, gold weakness or resistance
     * labels over the card, then clears both flags and starts a blood effect there.
     */
    private void showDamage(final Card3D current, final CardAttack attack, final int damage) {
        // project to screen coordinates
        Vector3 screenPosition = cam.project(new Vector3(current.position));
        screenPosition.z = 0;
        // unprojects the screen coordinates to world coordinates
        Vector3 stagePosition = stage.getCamera().unproject(screenPosition);

        final Label dmgLabel = new Label(Integer.toString(damage), game.redPlasmaFont);
        dmgLabel.setPosition(stagePosition.x - 100, stage.getHeight() - stagePosition.y);
        dmgLabel.setWidth(200);
        dmgLabel.setFontScale(2f - stagePosition.y / 1600);
        dmgLabel.setAlignment(Align.center);
        stage.addActor(dmgLabel);
        if (hasWeakness) {
            final Label weakLabel = new Label(game.msg.get("weakness"), game.goldPlasmaFont);
            weakLabel.setPosition(stagePosition.x - 200, stage.getHeight() - stagePosition.y - 50);
            weakLabel.setWidth(400);
            weakLabel.setFontScale(2f - stagePosition.y / 1600);
            weakLabel.setAlignment(Align.center);
            weakLabel.setOrigin(weakLabel.getWidth() / 2, weakLabel.getHeight() / 2);
            weakLabel.setScale(0);
            stage.addActor(weakLabel);
            weakLabel.addAction(Actions.sequence(Actions.delay(0.5f), Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveBy(0, 200, 2f), Actions.fadeOut(2f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    weakLabel.remove();
                }
            })));
        }
        if (hasResistence) {
            final Label weakLabel = new Label(game.msg.get("resistence"), game.goldPlasmaFont);
            weakLabel.setPosition(stagePosition.x - 200, stage.getHeight() - stagePosition.y - 50);
            weakLabel.setWidth(400);
            weakLabel.setFontScale(2f - stagePosition.y / 1600);
            weakLabel.setAlignment(Align.center);
            weakLabel.setOrigin(weakLabel.getWidth() / 2, weakLabel.getHeight() / 2);
            weakLabel.setScale(0);
            stage.addActor(weakLabel);
            weakLabel.addAction(Actions.sequence(Actions.delay(0.5f), Actions.parallel(Actions.scaleTo(1, 1, 0.5f), Actions.moveBy(0, 200, 2f), Actions.fadeOut(2f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    weakLabel.remove();
                }
            })));
        }
        hasResistence = false;
        hasWeakness = false;

        dmgLabel.addAction(Actions.sequence(Actions.parallel(Actions.moveBy(0, 250, 2.5f), Actions.fadeOut(2.5f)), Actions.run(new Runnable() {
            @Override
            public void run() {
                dmgLabel.remove();
            }
        })));

        Vector3 effectPosition = new Vector3(current.position);

        // project to screen coordinates
        cam.project(effectPosition);
        // unprojects the screen coordinates to world coordinates
        getStage().getCamera().unproject(effectPosition);
        effectPosition.y = getStage().getHeight() - effectPosition.y;

        EffectHolder effectHolder = new EffectHolder(effectPosition);
        ParticleEffectActor pe = new ParticleEffectActor(game, "blood");
        effectHolder.pe = pe;
        effectHolder.update();
        pe.start();
        effects.add(pe);
        actions.animate(effectHolder, effectPosition.x, effectPosition.y, effectPosition.z, 0f, 1f);
    }

    /**
     * Every card on both fields and benches, computer first; the player's attacker slot is
     * included even when null.
     */
    private List<Card3D> getAllUnits() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.addAll(getAllEnemies());
        units.addAll(p1bankCard);
        units.addAll(getActiveUnits());
        return units;
    }

    /**
     * The player's attacker and supporters; the attacker slot is added even when it is null.
     */
    private List<Card3D> getActiveUnits() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.add(p1attackCard);
        units.addAll(p1supportCard);
        return units;
    }

    private List<Card3D> getAllEnemies() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.addAll(getActiveEnemies());
        units.addAll(p2bankCard);
        return units;
    }

    /**
     * The computer's attacker and supporters, again with the attacker slot even when null.
     */
    private List<Card3D> getActiveEnemies() {
        List<Card3D> units = new LinkedList<Card3D>();
        units.add(p2attackCard);
        units.addAll(p2supportCard);
        return units;
    }


    /**
     * Closes the card view: removes buttons, overlay, prompt and orbs, shrinks the enlarged image
     * back to where the card lies or moves the lifted card back to openedCardPos, and clears
     * cardOpen and openedCard.
     */
    public void hideCardView() {
        for (Image i : openCardAttacks)
            i.remove();
        openCardAttacks.clear();

        modalCardAction.remove();
        if (selectedAction != null)
            selectedAction.remove();
        modalOverlay.remove();
        overlayLabel.remove();
        noOrb.remove();
        yesOrb.remove();

        // Only the enlarged-image view puts chosenCardImage on the stage; its return point uses
        // the same heights as openCardView.
        if (stage.getActors().contains(chosenCardImage, true)) {
            final Image chosenImage = chosenCardImage;
            int y = 100;
            if (p1bankCard.contains(chosenCard))
                y = 500;
            if (chosenCard == p2attackCard)
                y = 900;
            else if (p2supportCard.contains(chosenCard))
                y = 1100;
            else if (p2bankCard.contains(chosenCard))
                y = 1250;
            chosenCardImage.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(0, 0, 0.5f), Actions.moveTo(chosenCard.position.x * 125 + 460, y, 0.5f)), Actions.run(new Runnable() {
                @Override
                public void run() {
                    chosenImage.remove();
                }
            })));
        } else if (openedCard != null)
            actions.animateRotScale(openedCard, openedCardPos.x, openedCardPos.y, 1.01f, 0f, openedCard.rotation, 1f, 1f);
        cardOpen = false;
        openedCard = null;
    }

    /**
     * Releases the models and batches built in the constructor; the per-battle cards and textures
     * are released in onEnd.
     */
    @Override
    public void dispose() {
        modelBatch.dispose();
        fieldModel.dispose();
        tableTopModel.dispose();
        shadowBatch.dispose();
        shadowLight.dispose();
        super.dispose();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Resets and builds the board for a new battle; init must have set the decks and the campaign
     * part first. The draw lists are shuffled until a basic hero is among the top seven, then
     * state 1 starts the deal after one second.
     */
    @Override
    public void onStart() {
        dealtDamage.clear();
        upgraded.clear();
        killedEnemies.clear();
        killsP1 = 0;
        killsP2 = 0;
        isTutorial = game.getActiveCampaign().getName("en").startsWith("Tut");
        if (!isTutorial)
            Gdx.app.log("ZombieWars", "Campaign: " + game.getActiveCampaign().getName("en"));
        ///
        // HUD
        tutorialInfo = new Group();
        tutorialInfo.setWidth(stage.getWidth());
        tutorialInfo.setHeight(400f);
        doneOrb.setLight(false);
        if (game.getMusicManager().getCurrentMusic() != game.campaignMusic)
            game.getMusicManager().play(game.campaignMusic, true);
        // Clears every actor, so doneOrb is added again further down.
        stage.clear();
        grayFontStyle = new Label.LabelStyle(game.font, new Color(0.8f, 0.8f, 0.8f, 1));
        amountStyle = new Label.LabelStyle(game.font, Color.YELLOW);

        ///
        // 3D
        p1material = new Material(TextureAttribute.createDiffuse(game.getDeck(playerDeck.layout)), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.5f));
        p2material = new Material(TextureAttribute.createDiffuse(game.getDeck(oppoDeck.layout)), new BlendingAttribute(false, 1), FloatAttribute.createAlphaTest(0.2f));
        p1cards = new CardBatch(p1material);
        p1cardList = new ArrayList<Card>();
        p1cardHand = new ArrayList<Card3D>();
        p2cards = new CardBatch(p2material);
        p2cardList = new ArrayList<Card>();
        p2cardHand = new ArrayList<Card>();
        p1supportCard = new ArrayList<Card3D>();
        p2supportCard = new ArrayList<Card3D>();
        p1bankCard = new ArrayList<Card3D>();
        p2bankCard = new ArrayList<Card3D>();
        p1doneCards = new ArrayList<Card3D>();
        p2doneCards = new ArrayList<Card3D>();
        p1attackCard = null;
        p2attackCard = null;
        p1Back = new Sprite(game.getDeck(playerDeck.layout));
        for (DeckCard p : playerDeck.cards.values()) {
            Card card = new Card(p.card, p1Back, p1Back);
            // Every card starts face down at the deck spot.
            card.position.set(3.5f, -2.5f, 0.01f);
            card.angle = 180;
            p1cardList.add(card);
        }
        // Reshuffle until the top seven cards, the opening hand, hold a basic hero.
        do {
            if (isTutorial)
                shuffleP1Tutorial();
            else
                shuffleP1();
        } while (!hasBasicZombieUnderFirst7(p1cardList));
        p2Back = new Sprite(game.getDeck(oppoDeck.layout));
        for (DeckCard p : oppoDeck.cards.values()) {
            Card card = new Card(p.card, p2Back, p2Back);
            card.position.set(3.5f, -2.5f, 0.01f);
            card.angle = 180;
            card.rotation = 180;
            p2cardList.add(card);
        }
        do {
            if (isTutorial)
                shuffleP2Tutorial();
            else
                shuffleP2();
        } while (!hasBasicZombieUnderFirst7(p2cardList));
        Gdx.input.setInputProcessor(inputMultiplexer);
        state = STATE_START;
        waitTimer = 1;
        getStage().addActor(doneOrb);
        if (isTutorial) {
            tutorialInfo.clearChildren();
            Image textbg = new Image(game.manager.get("data/tutbox.jpg", Texture.class));
            textbg.setWidth(tutorialInfo.getWidth());
            textbg.setHeight(tutorialInfo.getHeight());
            tutorialInfo.addActor(textbg);
            tutorialText = new Label("", game.whiteFontStyle);
            tutorialText.setWidth(910);
            tutorialText.setPosition(25, 200);
            tutorialText.setWrap(true);
            tutorialInfo.addActor(tutorialText);
            tutorialInfo.setPosition(0, 2000);
        }


        final Image portraitImage = new Image(game.noportrait);
        portraitImage.setSize(100, 100);
        portraitImage.setPosition(840, 900);
        getStage().addActor(portraitImage);
        // The image arrives asynchronously; the pixmap is decoded in the callback and the texture
        // made on the render thread through postRunnable, since textures need the GL context.
        game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
            @Override
            public void success(byte[] data) {
                final Pixmap pm = new Pixmap(data, 0, data.length);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        portraitImage.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pm))));
                    }
                });
            }
        });

        killsP1Label = new Label("", game.goldFontStyle);
        killsP1Label.setFontScale(0.5f);
        killsP1Label.setWidth(100);
        killsP1Label.setAlignment(Align.center);
        killsP1Label.setPosition(840, 885);
        stage.addActor(killsP1Label);
        updateP1Kills();


        final Image oppoImage = new Image(game.noportrait);
        oppoImage.setSize(100, 100);
        oppoImage.setPosition(840, 1100);
        getStage().addActor(oppoImage);
        // The opponent image is fetched only when the campaign part names one; an image that fails
        // to decode falls back to the local cover.
        if (campaignPart.image != null && !"".equals(campaignPart.image)) {
            game.getCallback().getNetworkImage("img/" + campaignPart.image, new NetworkImageListener() {
                @Override
                public void success(byte[] data) {
                    try {
                        final Pixmap pm = new Pixmap(data, 0, data.length);
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                oppoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pm))));
                            }
                        });
                    } catch (Exception e) {
                        final Pixmap pm = new Pixmap(Gdx.files.internal("data/cover.png"));
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                oppoImage.setDrawable(new TextureRegionDrawable(new TextureRegion(downloaded(pm))));
                            }
                        });
                    }
                }
            });
        }

        killsP2Label = new Label("", game.goldFontStyle);
        killsP2Label.setFontScale(0.5f);
        killsP2Label.setWidth(100);
        killsP2Label.setAlignment(Align.center);
        killsP2Label.setPosition(840, 1085);
        stage.addActor(killsP2Label);
        updateP2Kills();
        if (isTimed) {
            timeLabel = new Label(ValueFormatter.formatTime(restTime), game.goldFontStyle);
            timeLabel.setPosition(800, 1250);
            stage.addActor(timeLabel);
        }
        // Lets render draw the cards again after a previous onEnd.
        ended = false;
    }

    /**
     * The tutorial order: each sortList call moves the card with the given id to a fixed index,
     * going down from 49; cards are drawn from the end of the list, so these choose the early
     * draws.
     */
    private void shuffleP1Tutorial() {
        // Shuffled first, so that a deck without the tutorial's cards still finds a basic unit.
        Collections.shuffle(p1cardList);
        sortList(49, 4, p1cardList);
        sortList(48, 12, p1cardList);
        sortList(47, 12, p1cardList);
        sortList(46, 4, p1cardList);
        sortList(45, 12, p1cardList);
        sortList(44, 58, p1cardList);
        sortList(43, 4, p1cardList);
        sortList(42, 21, p1cardList);
        sortList(41, 18, p1cardList);
        sortList(40, 74, p1cardList);
        sortList(39, 12, p1cardList);
        sortList(38, 9, p1cardList);
        sortList(37, 12, p1cardList);
        sortList(36, 15, p1cardList);
        p1cards.clear();
        // Each card lies 0.01 above the one before, so the last in the list, the next draw, is on
        // top.
        float z = 0.01f;
        for (Card card : p1cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, 4, -1, z, 0, 1);
            p1cards.add(card);
        }
    }

    /**
     * The computer's tutorial order, placed the same way but without a shuffle first.
     */
    private void shuffleP2Tutorial() {
        sortList(49, 4, p2cardList);
        sortList(48, 4, p2cardList);
        sortList(47, 12, p2cardList);
        sortList(46, 12, p2cardList);
        sortList(45, 12, p2cardList);
        sortList(44, 12, p2cardList);
        sortList(43, 12, p2cardList);
        sortList(42, 18, p2cardList);
        sortList(41, 12, p2cardList);
        sortList(40, 12, p2cardList);
        sortList(39, 12, p2cardList);
        sortList(38, 12, p2cardList);
        sortList(37, 100, p2cardList);
        sortList(36, 100, p2cardList);
        sortList(35, 12, p2cardList);
        sortList(34, 12, p2cardList);
        p2cards.clear();
        float z = 0.01f;
        for (Card card : p2cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, -4, 3, z, 0, 1);
            p2cards.add(card);
        }

    }

    protected void shuffleP1() {
        Collections.shuffle(p1cardList);
        p1cards.clear();
        float z = 0.01f;
        for (Card card : p1cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, 4, -1, z, 0, 1);
            p1cards.add(card);
        }
        if (ZombieWars.doDebug)
            Gdx.app.log("ZombieWars", "added " + p1cards.size + " cards to p1");
    }

    /**
     * Also puts the current hand back into the batch, so the computer's hand cards keep being
     * drawn after the batch is cleared.
     */
    protected void shuffleP2() {
        Collections.shuffle(p2cardList);
        p2cards.clear();
        float z = 0.01f;
        for (Card card : p2cardList) {
            card.position.z = z;
            z += 0.01f;
            actions.animate(card, -4, 3, z, 0, 1);
            p2cards.add(card);
        }
        //re-add hand card
        for (Card card : p2cardHand) {
            if (!p2cards.contains(card)) p2cards.add(card);
        }
        if (ZombieWars.doDebug)
            Gdx.app.log("ZombieWars", "added " + p2cards.size + " cards to p2");
    }

    /**
     * Gathers the computer's draw pile at (-7, 4), shuffles it a second later and adds two seconds
     * to waitTimer, or sets it to 2 when it had gone negative.
     */
    protected void reshuffleP2() {
        for (Card card : p2cardList) {
            actions.animate(card, -7, 4, 1.01f, 0, 1);
        }
        stage.addAction(Actions.sequence(Actions.delay(1f), Actions.run(new Runnable() {
            @Override
            public void run() {
                shuffleP2();
            }
        })));

        if (waitTimer < 0)
            waitTimer = 2;
        else {
            waitTimer += 2;
        }
    }


    /**
     * Stores the decks and the campaign part for the next onStart; a part with minutes above 0 is
     * timed, 3 minutes giving 180 seconds.
     */
    public void init(Deck playerDeck, CampaignPart currentPart) {
        this.playerDeck = playerDeck;
        oppoDeck = currentPart.deck;
        campaignPart = currentPart;
        isTutorial = game.getActiveCampaign().getName("en").startsWith("Tut");
        isTimed = currentPart.minutes > 0;
        restTime = (float) currentPart.minutes * 60;
    }

    /**
     * Runs one step of the state machine when waitTimer has run out, else counts it down; then
     * draws the shadow pass, the table and piles, the 3D cards and particles, the stage effects
     * and the stage. The waiting states 4, 1007 and 110 do nothing and are left through input.
     */
    @Override
    public void render(float delta) {
        // Only states 100 to 1199 use up time, so the opening and the end sequence at 1200 and
        // above run without the clock, and so does the wait to leave after it.
        if (state >= 100 && state < 1200 && state != STATE_WAITTOLEAVE)
            decreaseTime(delta);
        if (waitTimer <= 0f) {
            if (state == STATE_START) {
                // intro wait time is over
                // add initial cards
                game.getSoundManager().play(game.sfxstart);
                // The player's seven come face down and state 2 turns them up; the computer's
                // seven stay plain cards in its hand.
                pickP1Cards(7, false);
                pickP2Cards(7);
                for (int i = 0; i < p2cardHand.size(); i++)
                    actions.animatePath(p2cardHand.get(i), i - 3, 7f, 1.1f, 0f, 1f);
                state = STATE_START2;
                waitTimer = 1.1f;
            } else if (state == STATE_START2) {
                int i = 1;
                for (Card3D card : p1cardHand) {
                    // Hand slots x -3 to 3 at z 0.01, turned face up.
                    actions.animate(card, i++ - 4, -6f, 0.01f, 0f, 1f);
                }
                waitTimer = 1.1f;
                state = STATE_START3;
            } else if (state == STATE_START3) {
                if (isTutorial) {
                    tutorialText.setText(game.msg.get("tutorial1"));
                    getStage().addActor(tutorialInfo);
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }
                // Cards that are not of the plain hero type are darkened while the starter is
                // chosen.
                for (Card3D card : p1cardHand) {
                    if (card.tcgeCard.cardType != TcgeCard.CARDTYPE_HERO) {
                        darken(card);
                    }
                }
                InfoLine il = new InfoLine(game, game.msg.get("pickAttacker"));
                il.show(getStage());
                state = STATE_START4;
                waitTimer = 3f;
            } else if (state == STATE_START4) {
                // start waiting
            } else if (state == STATE_START5) {
                // Reached after chooseP1Attack; the computer places its starter while input is
                // blocked.
                blockUI(2f);
                // place first card
                player2PickStarter();
                state = STATE_START6;
                doneOrb.setLight(true);
                waitTimer = 1f;
            } else if (state == STATE_START6) {
                if (isTutorial) {
                    setTutorialStep(2);
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }
                // well done; initial setup is finished
                // show different info
                InfoLine il = new InfoLine(game, game.msg.get("pickSupporter"));
                il.show(getStage());
                state = STATE_START7;
                waitTimer = 3f;
            } else if (state == STATE_START7) {
                // fallback mode when no basic card was found
                boolean basicFound = false;
                for (Card3D card : p1cardHand) {
                    if (card.tcgeCard.cardType == TcgeCard.CARDTYPE_HERO)
                        basicFound = true;
                }
                if (!basicFound) {
                    // no basic card left! game over!
                    if (!stage.getActors().contains(modalOverlay, true)) {
                        // show message
                        overlayLabel.setText(game.msg.get("noBasicLeft"));
                        stage.addActor(modalOverlay);
                        modalOverlay.setHeight(0);
                        modalOverlay.addAction(
                            Actions.sequence(
                                Actions.sizeTo(stage.getWidth(), 200, 1),
                                Actions.run(
                                    new Runnable() {
                                        @Override public void run() {
                                            stage.addActor(overlayLabel);
                                        }
                                    }
                                )
                            )
                        );
                    }
                }
            } else if (state == STATE_START8) {
                modalOverlay.remove();
                overlayLabel.remove();
                // Repeats every second while the computer banks cards; once nothing is left to
                // bank, the player's first turn begins.
                if (!player2PickBank()) {
                    state = GAME_PRETURN1;
                } else {
                    waitTimer = 1f;
                }
            } else if (state == GAME_CHOOSENEWATTACK1) {
                // inform player - get a new attacker
                InfoLine il = new InfoLine(game, game.msg.get("chooseNewAttacker"));
                il.show(getStage());
                state = GAME_CHOOSENEWATTACK2;
                waitTimer = 3f;
            } else if (state == GAME_CHOOSENEWATTACK2) {
                // start waiting
            } else if (state == GAME_PRETURN1) {
                // Lighting from the tutorial or the opening is removed at each turn start.
                p1active = true;
                removeLighting();
                if (isTutorial && tutorialStep == 2)
                    setTutorialStep(3);
                blockUI(2f);
                InfoLine il = new InfoLine(game, game.msg.get("yourTurn"));
                il.show(getStage());

                state = GAME_PRETURN2;
                waitTimer = 3f;
            } else if (state == GAME_PRETURN2) {
                // reset energy applied flag
                energyApplied = false;
                // set all own cards active
                for (Card3D card : p1cardHand) {
                    card.reset(true, this);
                }
                // set enemy cards inactive
                for (Card3D card : p2bankCard)
                    card.reset(false, this);
                for (Card3D card : p2supportCard)
                    card.reset(false, this);
                if (p2attackCard != null) {
                    p2attackCard.reset(false, this);
                }
                // set own cards active
                for (Card3D card : p1bankCard) {
                    card.reset(true, this);
                }
                for (Card3D card : p1supportCard) {
                    card.reset(true, this);
                }
                if (p1attackCard != null)
                    p1attackCard.reset(true, this);

                blockUI(1f);
                doneOrb.setLight(true);
                orderP1Handcards();

                //show info: pick a new card for your hand
                if(p1cardHand.size()<7) // Hand limit to 7 cards
                    pickP1Cards(1, true);
                state = GAME_TURN1;
                waitTimer = 1f;

                // force steps during a tutorial
                if (isTutorial) {
                    if (tutorialStep == 5)
                        setTutorialStep(6);
                    else if (tutorialStep == 9)
                        setTutorialStep(10);
                    else if (tutorialStep == 12)
                        setTutorialStep(13);
                    else if (tutorialStep == 15)
                        setTutorialStep(16);
                    else if (tutorialStep == 19)
                        setTutorialStep(20);
                    tutorialInfo.addAction(Actions.moveTo(0, getStage().getHeight() - tutorialInfo.getHeight(), 0.5f, Interpolation.sine));
                }

                // No computer attacker left at the player's turn start ends the battle as a win.
                if (p2attackCard == null) {
                    // opponent has no attacker left
                    win();
                }
            } else if(state==GAME_TURN1) {
                // start waiting
            } else if(state==GAME_PRETURN1_2) {
                p1active = false;
                removeLighting();
                if (isTutorial) {
                    tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
                }

                InfoLine il = new InfoLine(game, game.msg.get("opponentTurn"));
                il.show(getStage());

                state = GAME_PRETURN2_2;
                waitTimer = 3f;
            } else if(state==GAME_PRETURN2_2) {
                // Mirror of state 101 for the computer, which draws without a hand limit check
                // beyond seven and lines up its hand at y 7.
                blockUI(1f);
                //player2 starts
                //set all enemy cards active
                for (Card3D card : p2bankCard) {
                    card.reset(true, this);
                }
                for (Card3D card : p2supportCard)
                    card.reset(true, this);
                if (p2attackCard != null) {
                    p2attackCard.reset(true, this);
                }
                // set own cards inactive
                for (Card3D card : p1bankCard) {
                    card.reset(false, this);
                }
                for (Card3D card : p1supportCard) {
                    card.reset(false, this);
                }
                if (p1attackCard != null)
                    p1attackCard.reset(false, this);

                if(p2cardHand.size()<7)
                    pickP2Cards(1);
                //move cards to correct position
                for(int i=0;i<p2cardHand.size();i++){
                    actions.animate(p2cardHand.get(i),i-3,7f,1.1f, 0f, 1f);
                    if(ZombieWars.doDebug){
                        Gdx.app.log("ZombieWars","Card "+(i+1)+": "+p2cardHand.get(i).tcgeCard.getName("en"));
                    }
                }
                state = GAME_TURN2;
                waitTimer = 1f;
                energyApplied = false;

                if (p2attackCard == null) {
                    // game over!
                    // player2 loose!
                    win();
                }
            } else if (state == GAME_TURN2) {
                // ai stuff for player 2
                boolean acted = actWithCard();

                if (!acted && !energyApplied && shouldApplyP2Energy()) {
                    // apply energy
                    energyApplied = true;
                    waitTimer = 4.0f;
                    acted = true;
                }

                if (!acted) {
                    // rate possible attacks (only on supporter)
                    float bestAttackValuation = 0f;
                    CardAttack bestAttack = null;
                    Card3D bestAttacker = null;
                    Card3D bestTarget = null;
                    for (Card3D supp : p2supportCard) {
                        if (!supp.cardUsed && !acted) {
                            for (CardAttack ca : supp.getPossibleAttacks()) {
                                if (!ca.dealsDamage()) {
                                    // support or heal attack; can be used on support or on attack
                                    int val = rateAttack(supp, ca, p2attackCard);
                                    if (val > bestAttackValuation) {
                                        bestTarget = p2attackCard;
                                        bestAttackValuation = 1.5f * val;
                                        bestAttacker = supp;
                                        bestAttack = ca;
                                    }
                                    for (Card3D target : p2supportCard) {
                                        val = rateAttack(supp, ca, target);
                                        if (val > bestAttackValuation) {
                                            bestTarget = target;
                                            bestAttackValuation = 1.25f * val;
                                            bestAttacker = supp;
                                            bestAttack = ca;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (bestAttack != null) {
                        p2performAction(bestAttacker, bestAttack, bestTarget);
                        acted = true;
                    }
                }

                if (!acted) {
                    // use attack card to do damage if possible
                    List<CardAttack> attacks = p2attackCard.getPossibleAttacks();
                    CardAttack bestAttack = null;
                    Card3D bestTarget = null;
                    float bestVal = 0f;
                    // A paralyzed attacker does nothing this turn, and the turn still passes.
                    if (!p2attackCard.paralyzed) {
                        for (CardAttack ca : attacks) {
                            if (ca.dealsDamage()) {
                                // damage attacks target the player's attack or support cards
                                int val = rateAttack(p2attackCard, ca, p1attackCard);
                                if (val > bestVal) {
                                    bestVal = 1.5f * val;
                                    bestAttack = ca;
                                    bestTarget = p1attackCard;
                                }
                                for (Card3D p1supp : p1supportCard) {
                                    val = rateAttack(p2attackCard, ca, p1supp);
                                    if (val > bestVal) {
                                        bestVal = 1.25f * val;
                                        bestAttack = ca;
                                        bestTarget = p1supp;
                                    }
                                }
                            } else {
                                // other attacks are used on p2 side
                                int val = rateAttack(p2attackCard, ca, p2attackCard);
                                if (val > bestVal) {
                                    bestVal = 1.5f * val;
                                    bestAttack = ca;
                                    bestTarget = p2attackCard;
                                }
                                for (Card3D p2supp : p2supportCard) {
                                    val = rateAttack(p2attackCard, ca, p2supp);
                                    if (val > bestVal) {
                                        bestVal = 1.25f * val;
                                        bestAttack = ca;
                                        bestTarget = p2supp;
                                    }
                                }
                            }
                        }
                    }

                    if (bestAttack != null) {
                        p2performAction(p2attackCard, bestAttack, bestTarget);
                        p1active = true;
                    } else {
                        if (ZombieWars.doDebug) Gdx.app.log("ZombieWars", "p2 found no possible attack");
                        waitTimer = 1f;
                    }
                    state = GAME_PRETURN1;
                }
            } else if(state==STATE_PREEND) {
                // clear input processor
                Gdx.input.setInputProcessor(null); // remove card view and input again
                // Closes any view and takes input away for the end sequence.
                openedCard = null;
                hideCardView();

                removeLighting();
                // hide tutorial info if present
                if (isTutorial) {
                    tutorialInfo.addAction(Actions.moveTo(0, 2000, 0.5f, Interpolation.sine));
                }

                state = STATE_ENDING;
                waitTimer = 1f;
            } else if(state==STATE_ENDING) {
                // The result screen: a waiting prompt, a looping creep animation, the win or lose
                // title and an image with the killed stamp shrinking onto it.
                modalOverlay.setHeight(getStage().getHeight());
                getStage().addActor(modalOverlay);
                overlayLabel.setText(game.msg.get("waitingForServer"));
                stage.addActor(overlayLabel);

                Array frames;
                frames = game.creepAtlas.getRegions();
                Animation animation = new Animation(0.1f, frames);
                animation.setPlayMode(Animation.PlayMode.LOOP_PINGPONG);
                AnimatedImage ai = new AnimatedImage(animation);
                ai.setScale(2f);
                ai.setPosition(480 - ai.getWidth(), 2000);
                stage.addActor(ai);
                ai.addAction(Actions.moveBy(0, -800, 0.5f, Interpolation.swingOut));

                String title;
                if (win) {
                    title = game.msg.get("youWin");
                } else {
                    title = game.msg.get("youLoose");
                }
                resultLabel = new Label(title, game.redPlasmaFont);
                resultLabel.setFontScale(2f);
                resultLabel.setWidth(getStage().getWidth());
                resultLabel.setAlignment(Align.center);
                resultLabel.setPosition(0, -900);
                resultLabel.addAction(Actions.moveTo(0, 1000, 0.5f, Interpolation.swingOut));
                stage.addActor(resultLabel);

                Texture mytexture;
                mytexture = game.noportrait;
                cimg = new Image(mytexture);
                cimg.setWidth(500);
                cimg.setHeight(500);
                cimg.setPosition(480 - cimg.getWidth() / 2, 300);
                if (win) {
                    // load image
                    if (!pvp) {
                        // The downloaded image is added to the asset manager under its path, so it
                        // is not among downloadedTextures.
                        game.getCallback().getNetworkImage("img/" + campaignPart.image,new NetworkImageListener() {
                            @Override
                            public void success(byte[] array) {
                                final Pixmap original = new Pixmap( array, 0, array.length);
                                Gdx.app.postRunnable(new Runnable() {
                                    public void run() {
                                        game.manager.addAsset("img/" + campaignPart.image, Texture.class, new Texture(original));
                                        original.dispose();
                                        Texture mytexture = game.manager.get(
                                            "img/" + campaignPart.image, Texture.class
                                        );
                                        TextureRegion region = new TextureRegion(mytexture);
                                        cimg.setDrawable(new TextureRegionDrawable(region));
                                    }
                                });
                            }
                        });
                    } else {
                        game.getCallback().getNetworkImage("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", new NetworkImageListener() {
                            @Override
                            public void success(byte[] array) {
                                final Pixmap original = new Pixmap( array, 0, array.length);
                                Gdx.app.postRunnable(new Runnable() {
                                    public void run() {
                                        game.manager.addAsset("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", Texture.class, new Texture(original));
                                        original.dispose();
                                        Texture mytexture = game.manager.get("portrait/hero" + game.getPvpOpponent().getPortrait() + ".jpg", Texture.class);
                                        TextureRegion region = new TextureRegion(mytexture);
                                        cimg.setDrawable(new TextureRegionDrawable(region));
                                    }
                                });
                            }
                        });
                    }
                }
                else{
                    // load image
                    game.getCallback().getNetworkImage("portrait/hero" + game.getActiveHero().portrait + ".jpg", new NetworkImageListener() {
                        @Override
                        public void success(byte[] array) {
                            final Pixmap original = new Pixmap( array, 0, array.length);
                            Gdx.app.postRunnable(new Runnable() {
                                public void run() {
                                    game.manager.addAsset("portrait/hero" + game.getActiveHero().portrait + ".jpg", Texture.class, new Texture(original));
                                    original.dispose();
                                    Texture mytexture = game.manager.get("portrait/hero" + game.getActiveHero().portrait + ".jpg", Texture.class);
                                    TextureRegion region = new TextureRegion(mytexture);
                                    cimg.setDrawable(new TextureRegionDrawable(region));
                                }
                            });
                        }
                    });
                }
                stage.addActor(cimg);

                if (killed == null) {
                    Texture texture =  game.getAssetManager().get("data/killed.png", Texture.class);
                    killed = new Image(texture);
                    killed.setOrigin(killed.getWidth()/2,killed.getHeight()/2);
                }
                killed.setScale(5);
                killed.setColor(1, 1, 1, 0);
                killed.setPosition(480 - killed.getWidth() / 2, 400);
                killed.addAction(Actions.parallel(Actions.scaleTo(1,1,1), Actions.fadeIn(1)));
                stage.addActor(killed);

                waitTimer = 2f;
                state = STATE_PREREWARDS;
            } else if (state == STATE_PREREWARDS) {
                // Checked every frame until rewards arrive, since waitTimer stays at or below
                // zero.
                if (rewards != null) {
                    // show result screen
                    // remove image and label and show quest complete and rewards
                    overlayLabel.remove();
                    stage.addAction(Actions.sequence(Actions.delay(0.75f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            killed.remove();
                            cimg.remove();
                        }
                    })));
                    killed.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    cimg.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn));
                    resultLabel.addAction(Actions.moveBy(0, 200, 1, Interpolation.sine));

                    state = STATE_STARTREWARDS;
                    waitTimer = 0.75f;
                }
            }
            else if(state==STATE_STARTREWARDS){
                // fly coins to hero
                if(rewards.coins>0) {
                    showRewardCoins(rewards.coins);
                }
                state = STATE_REWARDXP;
            }else if(state==STATE_REWARDXP){
                if(rewards.heroXP>0)
                    showXpReward(rewards.xpStart, rewards.xpMax, rewards.heroXP, rewards.heroLevelUp);
                state = STATE_REWARDCARDS;
            } else if(state==STATE_REWARDCARDS) {
                // show card
                currentRewardMission = 0;
                if(rewards.card>0)
                    showCardReward(rewards.card);
                state = STATE_REWARDMISSIONS;

            } else if(state==STATE_REWARDMISSIONS) {
                // One mission result per pass; showMissionResult sets the wait, longer when the
                // mission was finished.
                if(currentRewardMission<rewards.missionRes.size()) {
                    MissionResult r = rewards.missionRes.get(currentRewardMission);
                    currentRewardMission++;
                    showMissionResult(r);
                } else {
                    state=STATE_FINISHSCREEN;
                }
            } else if (state==STATE_FINISHSCREEN) {
                cardOpen = false; // block input again
                game.battle2menu();
                // 251 stops the clock and leaves render with no step to run.
                state = STATE_WAITTOLEAVE;
            }
        } else {
            waitTimer -= delta;
        }

        //draw everything
        getStage().act(delta);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

        camController.update();

        actions.update(delta);

        // Shadow pass: the field and the two pile batches cast shadows; the 3D cards are not in
        // it.
        shadowLight.begin(Vector3.Zero, Vector3.Zero);
        shadowBatch.begin(shadowLight.getCamera());
        shadowBatch.render(gameField);
        if (!ended) {
            shadowBatch.render(p1cards);
            shadowBatch.render(p2cards);
        }
        shadowBatch.end();
        shadowLight.end();

        modelBatch.begin(cam);
        modelBatch.render(tableTop, environment);
        modelBatch.render(gameField, environment);
        // After onEnd the cards are disposed and no longer drawn.
        if (!ended) {
            modelBatch.render(p2cards, environment);
            modelBatch.render(p1cards, environment);
        }
        modelBatch.end();

        // A second pass draws the 3D cards and particles without passing the environment.
        modelBatch.begin(cam);
        if (!ended) {
            for (Card3D card : p1cardHand) {
                modelBatch.render(card);
            }
            if (p1attackCard != null)
                modelBatch.render(p1attackCard);
            if (p2attackCard != null)
                modelBatch.render(p2attackCard);

            for (Card3D card : p1supportCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p2supportCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p1bankCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p2bankCard) {
                modelBatch.render(card);
            }
            for (Card3D card : p1doneCards) {
                modelBatch.render(card);
            }
            for (Card3D card : p2doneCards) {
                modelBatch.render(card);
            }

            particleSystem.update();
            particleSystem.begin();
            particleSystem.draw();
            particleSystem.end();
            // A failure in the particle render is logged and the frame goes on.
            try {
                modelBatch.render(particleSystem);
            } catch (Exception e) {
                Gdx.app.log("ZombieWars", e.getMessage(), e);
            }
        }
        modelBatch.end();

        // This local cam is the stage camera, not the 3D one.
        Camera cam = getStage().getCamera();
        cam.update();
        Batch spriteBatch = getStage().getBatch();
        if (spriteBatch != null) {
            // Stage particle effects are drawn in stage coordinates with the stage batch and
            // removed once complete.
            if (effects.size > 0) {
                spriteBatch.setProjectionMatrix(cam.combined);
                spriteBatch.begin();
                for (ParticleEffectActor effect : effects) {
                    effect.particleEffect.update(delta);
                    effect.particleEffect.draw(spriteBatch);
                    if (effect.particleEffect.isComplete()) {
                        effects.removeValue(effect, true);
                        effect.remove();
                    }
                }
                spriteBatch.end();
            }
        }

        getStage().draw();
    }
    /**
     * Counts restTime down in timed battles and loses once it drops below zero; timeLabel exists
     * only then, from onStart.
     */
    protected void decreaseTime(float delta) {
        if (isTimed) {
            restTime -= delta;
            timeLabel.setText(ValueFormatter.formatTime(restTime));
            if (restTime < 0) {
                loose();
            }
        }
    }

    /**
     * Slides the mission card in, moves a particle along its progress bar from the old to the new
     * amount, stamps completed if finished, slides it out and then shows the mission's own reward.
     */
    protected void showMissionResult(MissionResult mr) {
        final ParticleEffectActor pea = new ParticleEffectActor(game, "eff3");
        final Mission mission = game.loadMission(mr.missionId);
        final Group group = game.buildMissionGroup(mission);
        final Image front = (Image) group.getUserObject();
        group.setPosition(180, -1000);
        group.addAction(
                Actions.sequence(
                        Actions.moveTo(180, 450, 0.5f, Interpolation.swingOut),
                        Actions.delay(0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                stage.addActor(pea);
                                pea.setPosition(group.getX() + front.getX() + front.getWidth() + 70, 680);
                                pea.start();
                                stage.addActor(pea);
                                // The bar is 460 wide when full: 10 done plus 30 added of 100
                                // fills 184.
                                float fillWidth = ((mission.getDone() + mr.missionAdded) * 460 / mission.getMissionAmount());
                                if (fillWidth > 460)
                                    fillWidth = 460;
                                game.getSoundManager().play(game.sfxrise);
                                pea.addAction(
                                        Actions.sequence(
                                                Actions.moveTo(group.getX() + front.getX() + fillWidth + 70, 680, 2),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pea.allowCompletion();
                                                    }
                                                }),
                                                Actions.delay(2f),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeEffect(pea);
                                                    }
                                                })));
                                front.addAction(Actions.sizeTo(fillWidth, 44, 2.0f));
                                if (mr.missionFinished) {
                                    Image levelup = new Image(game.getAssetManager().get("data/completed.png", Texture.class));
                                    levelup.setOrigin(levelup.getWidth() / 2, levelup.getHeight() / 2);
                                    levelup.setScale(4.0f);
                                    levelup.setColor(1f, 1f, 1f, 0f);
                                    levelup.setPosition(480 - levelup.getWidth() / 2, 500);
                                    levelup.addAction(
                                            Actions.sequence(
                                                    Actions.delay(1.0f),
                                                    Actions.parallel(
                                                            Actions.scaleTo(1.0f, 1.0f, 1.0f),
                                                            Actions.fadeIn(1.0f)),
                                                    Actions.run(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            game.getSoundManager().play(game.sfxbell);
                                                        }
                                                    }),
                                                    Actions.delay(1.5f),
                                                    Actions.run(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            levelup.remove();
                                                        }
                                                    })));
                                    getStage().addActor(levelup);
                                }
                            }
                        }),
                        Actions.delay(3.5f),
                        Actions.moveTo(180, -1000, 0.5f, Interpolation.swingIn),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                group.remove();
                                if (mr.missionFinished) {
                                    // A finished mission gives xp if it has any, else a reward of
                                    // type 101 as coins or of type 102 as a card.
                                    if (mission.getXp() > 0)
                                        showXpReward(mr.heroXpStart, mr.heroXpMax, mission.getXp(), mr.heroLevelUp);
                                    else if (mission.getRewardType() == 101)
                                        showRewardCoins(mission.getRewardAmount());
                                    else if (mission.getRewardType() == 102)
                                        showCardReward(mission.getRewardAmount());
                                }
                            }
                        })));
        stage.addActor(group);
        // 5 seconds, or 9 when the mission finished and its reward follows.
        waitTimer = 5f + (mr.missionFinished ? 4f : 0f);
    }

    /**
     * The chest pops up, the card grows out at one second with a particle burst, and both are gone
     * after about four seconds.
     */
    protected void showCardReward(long cardId) {
        TcgeCard card = game.getCallback().loadCard(cardId);
        TextureRegion cardRegion = game.getCardFor(card);
        Image cardImg = new Image(cardRegion);
        cardImg.setSize(600, 800);
        cardImg.setPosition(480-cardImg.getWidth()/2, 400);
        cardImg.setOrigin(cardImg.getWidth()/2, cardImg.getHeight()/2);
        cardImg.setScale(0f);

        final ParticleEffectActor pea = new ParticleEffectActor(game, "cardwin");
        pea.setPosition(480, 600);

        cardImg.addAction(
                Actions.sequence(
                        Actions.delay(1f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                pea.start();
                                game.getSoundManager().play(game.sfxgain);
                            }
                        }),
                        Actions.scaleTo(1, 1, 0.5f),
                        Actions.delay(2f),
                        Actions.moveTo(100, -1000, 0.5f, Interpolation.swingOut),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cardImg.remove();
                            }
                        })));

        final Image chest = new Image(game.getAssetManager().get("data/chest.png", Texture.class));
        chest.setPosition(480-chest.getWidth()/2, 500);
        chest.setOrigin(chest.getWidth()/2, chest.getHeight()/2);
        chest.setScale(0f);

        chest.addAction(
                Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.5f),
                        Actions.delay(1.5f),
                        Actions.scaleTo(0.0f, 0.0f, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                chest.remove();
                                removeEffect(pea);
                            }
                        })


        ));

        stage.addActor(chest);
        stage.addActor(pea);
        stage.addActor(cardImg);

        waitTimer = 4f;
    }

    /**
     * Shows the hero portrait, an xp badge and a bar that fills from xpStart to xpStart + heroXP
     * of xpMax, capped at full, with a level-up stamp when set. 10 of 100 plus 50 goes from 46 to
     * 276 of 460.
     */
    protected void showXpReward(int xpStart, int xpMax, int heroXP, boolean levelUp) {
        // Replaces cimg, which the end screen also used.
        cimg = new NetworkImage(game.noportrait);
        cimg.setWidth(400);
        cimg.setHeight(400);
        cimg.setPosition(480-cimg.getWidth()/2, 500);
        cimg.setOrigin(200, 200);
        cimg.setScale(0f);
        // The NetworkImage itself receives the download.
        game.getCallback().getNetworkImage("portrait/hero"+game.getActiveHero().portrait+".jpg", (NetworkImage) cimg);
        stage.addActor(cimg);

        cimg.addAction(
                Actions.sequence(
                        Actions.scaleTo(1.0f, 1.0f, 0.5f),
                        Actions.delay(4f+(levelUp ? 2 : 0)), // wait till xp bar animation ends
                        Actions.scaleTo(0.0f, 0.0f, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cimg.remove();
                            }
                        })));

        final Image xpImg = new Image(game.xp);
        xpImg.setPosition(580-xpImg.getWidth()/2, 800);
        xpImg.setOrigin(xpImg.getWidth()/2, xpImg.getHeight()/2);
        xpImg.setScale(0f);

        stage.addActor(xpImg);

        xpImg.addAction(
                Actions.sequence(
                        Actions.delay(0.15f),
                        Actions.scaleTo(2.0f, 2.0f, 0.5f),
                        Actions.delay(3.5f+(levelUp ? 2 : 0)),  // wait till xp bar animation ends
                        Actions.scaleTo(0.0f, 0.0f, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                xpImg.remove();
                            }
                        })));

        // build receive xp animation
        final ParticleEffectActor pea = new ParticleEffectActor(game, "eff3");

        final Group progressGroup = new Group();
        progressGroup.setWidth(480);
        progressGroup.setHeight(128);
        progressGroup.setOrigin(480/2, 128/2);

        final Image progressBack = new Image(game.progback);
        progressBack.setWidth(480);
        progressBack.setHeight(128);
        progressGroup.addActor(progressBack);

        final Image front = new Image(game.progfont);
        front.setWidth(((float)xpStart / (float)xpMax) * 460);
        front.setHeight(108);
        front.setPosition(10, 10);
        progressGroup.addActor(front);

        progressGroup.setPosition(480-progressGroup.getWidth()/2, 300);
        progressGroup.setScaleX(0);
        progressGroup.addAction(
                Actions.sequence(
                        Actions.delay(0.5f),
                        Actions.scaleTo(1, 1, 0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                game.getSoundManager().play(game.sfxrise);
                                pea.setPosition(progressGroup.getX() + front.getX() + front.getWidth(), 360);
                                pea.start();
                                stage.addActor(pea);

                                float fillWidth = (((float) xpStart + heroXP) * 460f) / xpMax;
                                if (fillWidth > 460)
                                    fillWidth = 460;
                                pea.addAction(
                                        Actions.sequence(
                                                Actions.moveTo(progressGroup.getX() + front.getX() + fillWidth, 360, 2.0f),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pea.allowCompletion();
                                                    }
                                                }),
                                                Actions.delay(2.0f),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeEffect(pea);
                                                    }
                                                })));

                                front.addAction(Actions.sizeTo(fillWidth, 108, 2.0f));
                            }
                        }),
                        Actions.delay(3.0f),
                        Actions.scaleTo(0, 0, 1.5f),
                        Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        progressGroup.remove();
                    }
                })));

        stage.addActor(progressGroup);

        if (levelUp) {
            final Image levelup = new Image(game.getAssetManager().get("data/levelup.png", Texture.class));
            levelup.setSize(652, 397);
            levelup.setOrigin(levelup.getWidth() / 2, levelup.getHeight() / 2);
            levelup.setScale(4.0f);
            levelup.setColor(1f, 1f, 1f, 0f);
            levelup.setPosition(480 - levelup.getWidth() / 2, 400);

            levelup.addAction(
                    Actions.sequence(
                            Actions.delay(3.0f),
                            Actions.parallel(
                                    Actions.scaleTo(0.75f, 0.75f, 1.0f),
                                    Actions.fadeIn(1.0f)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    game.getSoundManager().play(game.sfxbell);
                                }
                            }),
                            Actions.delay(2.0f),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    levelup.remove();
                                }
                            })));
            getStage().addActor(levelup);
        }

        // 5 seconds, or 7 with the level-up stamp.
        waitTimer = 5f+(levelUp ? 2 : 0f);
    }

    /**
     * A coin animation crosses the stage while +amount rises and fades, four seconds in all.
     */
    protected void showRewardCoins(int amount) {

        Animation animation = new Animation<>(0.05f, game.coinAtlas.getRegions());
        final AnimatedImage coinImage = new AnimatedImage(animation);
        coinImage.setScale(2f);
        coinImage.setPosition(-400, 600);
        stage.addActor(coinImage);
        coinImage.addAction(
                Actions.sequence(
                        Actions.moveTo(200, 600, 0.5f, Interpolation.sineOut),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                game.getSoundManager().play(game.sfxgain);
                            }
                        }),
                        Actions.moveTo(560, 600, 2),
                        Actions.moveTo(1160, 600, 0.5f, Interpolation.sineIn),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                coinImage.remove();
                            }
                        })));


        final Label label = new Label("+"+amount, game.goldPlasmaFont);
        label.setFontScale(2f);
        label.setPosition(480-label.getWidth(), -400);
        stage.addActor(label);

        label.addAction(
                Actions.sequence(
                        Actions.moveTo(480-label.getWidth(), 400, 0.5f, Interpolation.sineOut),
                        Actions.delay(2f),
                        Actions.fadeOut(1f),
                        Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        label.remove();
                    }
                })));

        waitTimer = 4f;
    }
    private BattleRewards createDebugRewards() {
        BattleRewards br = new BattleRewards();
        br.coins = 100;
        br.heroXP = 50;
        br.xpStart = 10;
        br.xpMax = 100;
        br.heroLevelUp = true;
        br.card = 82L;

        MissionResult mr = new MissionResult();
        mr.missionFinished = true;
        mr.heroXpStart = 10;
        mr.heroXpMax = 200;
        mr.missionId = 137L;
        mr.missionAdded = 30;
        br.missionRes.add(mr);

        return br;
    }
    /**
     * Takes the darken lights off every card on both fields and in the player's hand; the done
     * piles are not touched.
     */
    protected void removeLighting() {
        if (p1attackCard != null)
            normalLight(p1attackCard);
        if (p2attackCard != null)
        normalLight(p2attackCard);
        for (Card3D c : p1supportCard)
            normalLight(c);
        for (Card3D c : p2supportCard)
            normalLight(c);
        for (Card3D c : p1bankCard)
            normalLight(c);
        for (Card3D c : p2bankCard)
            normalLight(c);
        for (Card3D c: p1cardHand)
            normalLight(c);
    }
    /**
     * Overrides the card's lighting with four lights of colour (0.7, 1, 0.7) shining along plus
     * and minus x and y; normalLight removes them.
     */
    protected void darken(Card3D card) {
        DirectionalLightsAttribute dla = new DirectionalLightsAttribute();
        DirectionalLight light = new DirectionalLight();
        dla.lights.add(light.set(0.7f, 1f, 0.7f, -1f, 0f, 0f));
        light = new DirectionalLight();
        dla.lights.add(light.set(0.7f, 1f, 0.7f, 1f, 0f, 0f));
        light = new DirectionalLight();
        dla.lights.add(light.set(0.7f, 1f, 0.7f, 0f, -1f, 0f));
        light = new DirectionalLight();
        dla.lights.add(light.set(0.7f, 1f, 0.7f, 0f, 1f, 0f));
        card.material.set(dla);
    }
    private void normalLight(Card3D card) {
        card.material.remove(DirectionalLightsAttribute.Type);
    }
    /**
     * Scores a move for the computer. For damage moves the overkill beyond the target's remaining
     * hp is subtracted from an adjusted damage, a negative result keeps the base 5, and a move
     * that would kill gets 10 more. Heal moves score the hp still missing after the heal. Other
     * types score 0.
     */
    protected int rateAttack(Card3D searchedCard, CardAttack attack, Card3D target) {
        int rating = 5;

        if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACK || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT
                || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE
                || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE
                || attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT || attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT
                || attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK || attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT
                || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK || attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT
                || attack.getAttackType() == CardAttack.CARDATTACK_UNITENFORCE || attack.getAttackType() == CardAttack.CARDATTACK_ALLENFORCE
                || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL || attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE) {

            // Damage beyond the target's remaining hp, 0 when the hit does not kill: 30 against hp
            // 60 with damage 40 gives 10.
            int realDmg = attack.getAttackDmg()-(target.tcgeCard.hp-target.damage);
            if (realDmg < 0)
                realDmg = 0;
            int attackDmg = attack.getAttackDmg();
            // Bonuses and costs: area moves add 10 per other player card hit and ALLUNITHIT
            // subtracts 10 per computer supporter or bank card; stealing adds 15 if the target has
            // energy, sending to the bank 10 per target energy, paralysis a quarter, confusion
            // half the target's first possible attack; self damage and energy removal cost 10.
            if (attack.getAttackType() == CardAttack.CARDATTACK_UNITENFORCE)
                attackDmg += 10;
            else if (attack.getAttackType() == CardAttack.CARDATTACK_ALLENFORCE) {
                attackDmg += 10;
                if (target != searchedCard)
                    attackDmg += 10;
                for (Card3D x : p2supportCard)
                    if (target != x)
                        attackDmg += 10;

            }


            else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKREMOVEENERGY)
                attackDmg -= 10;
            else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSTEALENERGY) {
                attackDmg += (target.getTotalEnergy() > 0 ? 15 : 0);
            } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHURT)
                attackDmg -= 10;
            else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFENFORCE) {
                attackDmg += 10;
            } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSELFHEAL) {
                if (searchedCard.damage > 0)
                    attackDmg += 10;
            } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKSENDBANK) {
                attackDmg += target.getTotalEnergy() * 10;
            }
            else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKPARALYZE) {
                attackDmg = (int) (attackDmg * 1.25);
            } else if (attack.getAttackType() == CardAttack.CARDATTACK_SINGLEATTACKCONFUSE) {
                attackDmg += target.getPossibleAttacks().size() > 0
                        ? ((CardAttack) target.getPossibleAttacks().get(0)).getAttackDmg() / 2 : 0;

            } else if (attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHIT) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

            } else if (attack.getAttackType() == CardAttack.CARDATTACK_ALLUNITHIT) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

                for (Card3D x : p2supportCard)
                    attackDmg -= 10;
                for (Card3D x : p2bankCard)
                    attackDmg -= 10;

            } else if (attack.getAttackType() == CardAttack.CARDATTACK_ALLENEMYHITSELFHURT) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

                attackDmg -= 10;

            } else if (attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACK) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;

            } else if (attack.getAttackType() == CardAttack.CARDATTACK_MULTIATTACKSELFHURT) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;

                attackDmg -= 10;


            }
            // Continuing the example: 30 - 10 gives 20, and a target whose getTotalHp is 20 or
            // less adds 10 for 30.
            int diff = attackDmg - realDmg;
            if (diff >= 0)
                rating = diff;
            // if target dies rate it even better
            if (target.getTotalHp()-rating <= 0) {
                rating += 10;
            }
            return rating;
        }
        else if (attack.getAttackType() == CardAttack.CARDATTACK_UNITHEAL) {
            // With getTotalHp 20, hp 60 and a heal of 20 the value is -20, so the move scores 20;
            // on the healer itself it counts 1.5 times.
            int healed = target.getTotalHp() + attack.getAttackDmg() - target.tcgeCard.hp;
            return -(target == searchedCard ? (int) (healed * 1.5f) : healed);
        }

        return 0;
    }
	
	/**
	 * Finds the best energy card and target by rateEnergy, weighting the attacker 1.5, supporters
	 * 1.25 and the bank 1; only positive ratings count. When found, the card leaves the hand,
	 * flies to the target and raises the element counter on landing. Returns whether energy was
	 * played.
	 */
	protected boolean shouldApplyP2Energy(){
		float rating = 0.0f;
		Card eneCard = null;
		Card3D useAt = null;
		for(Card p2card : p2cardHand){
			if(p2card.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY){
				//find the best spot to put this energy card.
				//its simple: first attacker, then supporters, then banked
				float nRating = p2attackCard.rateEnergy(p2card.tcgeCard)*1.5f;
				if(nRating > rating){
					useAt = p2attackCard;
					eneCard = p2card;
					rating = nRating;
				}
				//now support
				for(Card3D supp : p2supportCard){
					nRating = supp.rateEnergy(p2card.tcgeCard)*1.25f;
					if(nRating > rating){
						useAt = supp;
						eneCard = p2card;
						rating = nRating;
					}
				}
				//now bank
				for(Card3D supp : p2bankCard){
					nRating = supp.rateEnergy(p2card.tcgeCard);
					if(nRating > rating){
						useAt = supp;
						eneCard = p2card;
						rating = nRating;
					}
				}
			}else if(p2card.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_2XENERGY){
				//find the best spot to put this cards energy.
				//its simple: first attacker, then supporters, then banked
				float nRating = p2attackCard.rateEnergy(p2card.tcgeCard)*1.5f;
				if(nRating > rating){
					useAt = p2attackCard;
					eneCard = p2card;
					rating = nRating;
				}
				//now support
				for(Card3D supp : p2supportCard){
					nRating = supp.rateEnergy(p2card.tcgeCard)*1.25f;
					if(nRating > rating){
						useAt = supp;
						eneCard = p2card;
						rating = nRating;
					}
				}
				//now bank
				for(Card3D supp : p2bankCard){
					nRating = supp.rateEnergy(p2card.tcgeCard);
					if(nRating > rating){
						useAt = supp;
						eneCard = p2card;
						rating = nRating;
					}
				}
			}
		}
		if(useAt != null){
			//apply energy.
			//first remove card
			p2cardHand.remove(eneCard);p2cards.remove(eneCard);
			final Card finalHandcard = eneCard; 
			final Card3D finalSel = useAt;
			applyCardEffect(EFFECT_ENERGY, eneCard, useAt, new Runnable(){
				public void run() {
					switch(finalHandcard.tcgeCard.element){
					case 0:finalSel.basicEnergyLoaded++;break;
					case 1:finalSel.meatEnergyLoaded++;break;
					case 2:finalSel.bloodEnergyLoaded++;break;
					case 3:finalSel.psychoEnergyLoaded++;break;
					case 4:finalSel.cyborgEnergyLoaded++;break;
					case 5:finalSel.mankindEnergyLoaded++;break;
					case 6:finalSel.ghostEnergyLoaded++;break;
					}
					finalSel.refreshTexture(BattleScreen.this);
					//now card hand stuff...
					p2cardHand.remove(finalHandcard);p2cards.remove(finalHandcard);finalHandcard.dispose();
					energyApplied = true;
				}
			});
			Gdx.input.setInputProcessor(null);
			return true;
		}
		return false;
	}
	/**
	 * Transforms a Card into the 3D Card object used for AI p2.
	 * This method also removes the given card from p2cardHand and p2cards and disposes it!
	 */
	protected Card3D p2card2Card3D(Card card){
		Card3D card3d = new Card3D(card, this);
		p2cardHand.remove(card);
		p2cards.remove(card);
		card.dispose();
		return card3d;
	}
	
	
	/**
	 * Plays a hand Card: a temporary Card3D flies close to the camera, sits in the computer's done
	 * pile so render draws it, runs the target effect after 1.5 seconds and is disposed a second
	 * later.
	 */
	private float applyCardEffect(final int effect, final Card card, final Card3D sel, final Runnable r) {
		final Card3D flyingCard = new Card3D(card, BattleScreen.this);
		actions.animate(flyingCard, -0.6f, -1f, 9, 325, 2.0f);
		
		if(ZombieWars.doDebug)Gdx.app.log("ZombieWars", "Old Pos:"+flyingCard.position.x+", "+flyingCard.position.y+flyingCard.position.z);
		p2doneCards.add(flyingCard);
		stage.addAction(Actions.sequence(Actions.delay(1.5f), Actions.run(new Runnable() {
			public void run() {
				//now apply the real effect
				applyCardEffect(effect, flyingCard, sel, r);
			}
		}),Actions.delay(1), Actions.run(new Runnable() {
			public void run() {
				p2doneCards.remove(flyingCard);
				flyingCard.dispose();
			}
		})));
		return 2.0f;
	}
	/**
	 * For 1, 2 and 6 the source spins onto the target, and 0.4 seconds later the sound plays,
	 * onResolved runs and a flare flashes there; 3 and 5 send a star to the owner's staple or done
	 * spot and run onResolved a second later. The owner is the player only when the source is in
	 * the player's hand.
	 */
	protected void applyCardEffect(int effect, final Card3D source, final Card3D target, final Runnable onResolved){
		if(effect == EFFECT_ENERGY || effect == EFFECT_APPLYCARD || effect == EFFECT_UPGRADE){
			actions.animateRotScale(source, target.position.x, target.position.y, target.position.z, 45, source.rotation+360, 0.2f, 2);
			// An array, so the callback can replace the vector with its projected copy.
			final Vector3[] targetPos = {new Vector3(target.position) };
			stage.addAction(Actions.sequence(Actions.delay(0.4f),Actions.run(new Runnable() {
				public void run() {
					game.getSoundManager().play(game.sfxenergy);
					onResolved.run();
					//project the 3D target position into stage coordinates for the flare
					targetPos[0] = cam.project(targetPos[0]);
					targetPos[0].z = 0;
					targetPos[0] = stage.getCamera().unproject(targetPos[0]);
						final Image flare = new Image(game.flare);flare.setOrigin(flare.getWidth()/2, flare.getHeight()/2);flare.setPosition(targetPos[0].x-flare.getWidth()/2, getStage().getHeight()-targetPos[0].y-flare.getHeight()/2);flare.setScale(0);
						flare.addAction(Actions.parallel(Actions.rotateBy(360f, 1f),Actions.sequence(Actions.scaleTo(1, 1, 0.5f,Interpolation.sineOut),Actions.sequence(Actions.scaleTo(0f, 0f, 0.5f,Interpolation.sineIn), Actions.run(new Runnable() {
							public void run() {
								// remove returns false when the flare has no parent; it is then
								// taken out of the stage's root list directly.
								if(!flare.remove())stage.getActors().removeValue(flare, true);
							}
						})))));
						stage.addActor(flare);
				}
			})));
		}else if(effect == EFFECT_STARTOSTAPLE){
			if(p1cardHand.contains(source)){
				Vector3 targetPlayer = new Vector3(4, -1.25f, p1doneCards.size()*0.01f);
				game.getSoundManager().play(game.sfxstar);
				addStarAnimation(source.position, targetPlayer, 1.5f);
				if(onResolved != null) stage.addAction(Actions.sequence(Actions.delay(1f),Actions.run(onResolved)));
			}else{
				Vector3 targetPlayer = new Vector3(-4, 3.5f, p2doneCards.size()*0.01f);
				game.getSoundManager().play(game.sfxstar);
				addStarAnimation(source.position, targetPlayer, 1.5f);
				if(onResolved != null) stage.addAction(Actions.sequence(Actions.delay(1f),Actions.run(onResolved)));
			}
		}else if(effect == EFFECT_STARTODONE){
			if(p1cardHand.contains(source)){
				Vector3 targetPlayer = new Vector3(4, -1.5f, p1doneCards.size()*0.01f);
				game.getSoundManager().play(game.sfxstar);
				addStarAnimation(source.position, targetPlayer, 1.5f);
				if(onResolved != null) stage.addAction(Actions.sequence(Actions.delay(1f),Actions.run(onResolved)));
			}else{
				Vector3 targetPlayer = new Vector3(-4, 5, p2doneCards.size()*0.01f);
				game.getSoundManager().play(game.sfxstar);
				addStarAnimation(source.position, targetPlayer, 1.5f);
				if(onResolved != null) stage.addAction(Actions.sequence(Actions.delay(1f),Actions.run(onResolved)));
			}
		}
	}
	
	
	/**
	 * The computer's card play, first match wins: bank basic heroes while fewer than four are
	 * banked, then move the best unused supporter from the bank while fewer than two support, then
	 * play the best-rated hand card. Returns whether something was done.
	 */
	protected boolean actWithCard(){
		if(p2bankCard.size() < 4){
			//maybe deploy card? if so, return true
			if(player2PickBank())
				{waitTimer =1.0f;return true;}
		}
		//try to deploy the best supporter from the bank
		boolean deployingSupport = false;
		Card3D bestSupporter = null;
		float att = 0;
		for(Card3D supp : p2bankCard){
			if(supp.tcgeCard.isSupporter() && !supp.cardUsed){
				float dmg = 0;
				for(CardAttack a : supp.tcgeCard.getAttacks()){
					if(a.isSupport())
						dmg += supp.canPerform(a) ? (a.getAttackDmg() + 25)*1.5f : (a.getAttackDmg() + 25);
				}
				if(dmg > att){att = dmg;bestSupporter = supp;}
				deployingSupport = true;
			}
		}
		if(p2supportCard.size() < 2 && deployingSupport){
			sendToP2Support(bestSupporter);
			return true;
		}
		
		Card c = null;
		Card3D chosenTarget = null;

		float rating = 0.0f;
		for(Card card : p2cardHand){
			//evolution cards: rate by the attacks they make possible
			if(card.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV2 || card.tcgeCard.cardType == TcgeCard.CARDTYPE_HEROLV3 || card.tcgeCard.cardType == TcgeCard.CARDTYPE_RAREHERO)
			{
				// Evolutions are rated by whether their attacks can be performed with the current
				// card's energy: 100 on the attacker, 50 on a supporter, 25 on the bank; if only
				// the old card's attacks can be, 25, 15 and 15.
				if(card.tcgeCard.comesFrom == this.p2attackCard.tcgeCard.id){
					int att1 = 0;
					float newRating = 0;
					for(CardAttack at : p2attackCard.tcgeCard.getAttacks()){
						if(p2attackCard.canPerform(at))att1++;
					}
					int att2 = 0;
					for(CardAttack at : card.tcgeCard.getAttacks()){
						if(p2attackCard.canPerform(at))att2++;
					}
					if(att2 > 0){
						newRating = 100;
					}else if(att1 >0){
						newRating = 25;
					}
					if(newRating > rating){
						c = card;chosenTarget = this.p2attackCard;
						rating = newRating;
					}
				}
				for(Card3D sel : p2supportCard)
				{
					if(card.tcgeCard.comesFrom == sel.tcgeCard.id){
						int att1 = 0;
						float newRating = 0;
						for(CardAttack at : sel.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att1++;
						}
						int att2 = 0;
						for(CardAttack at : card.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att2++;
						}
						if(att2 > 0){
							newRating = 50;
						}else if(att1 >0){
							newRating = 15;
						}
						if(newRating > rating){
							c = card;chosenTarget = sel;
							rating = newRating;
						}
					}
				}
				for(Card3D sel : p2bankCard)
				{
					if(card.tcgeCard.comesFrom == sel.tcgeCard.id){
						int att1 = 0;
						float newRating = 0;
						for(CardAttack at : sel.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att1++;
						}
						int att2 = 0;
						for(CardAttack at : card.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att2++;
						}
						if(att2 > 0){
							newRating = 25;
						}else if(att1 >0)newRating = 15;
						if(newRating > rating){
							c = card;chosenTarget = sel;
							rating = newRating;
						}
					}
				}
			}else if(card.tcgeCard.cardType == TcgeCard.CARDTYPE_TRAINER || card.tcgeCard.cardType == TcgeCard.CARDTYPE_SPECIAL || card.tcgeCard.cardType == TcgeCard.CARDTYPE_TROOPUPGRADE){
				if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL10MULTI){
					//not rated yet
					Card3D target3d = p2attackCard; 
					Card3D blood3d = null;
					if(p2attackCard != null && p2attackCard.damage > 5)blood3d = target3d;
					target3d = p1attackCard; 
					if(p1attackCard != null && p1attackCard.damage > 5)blood3d = target3d;
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL60){
					//rate by the most damaged own attacker or support with at least 30 damage
					float cr = ((float)p2attackCard.damage/p2attackCard.tcgeCard.hp)*100.0f;
					if(p2attackCard.damage < 30) cr = 0;
					if(p2attackCard.paralyzed) cr+=20;
					if(p2attackCard.crazy) cr+=20;
					Card3D targ = cr>0?p2attackCard:null;
					for(Card3D c1 : p2supportCard){
						if(((float)c1.damage/c1.tcgeCard.hp)*100.0f > cr && c1.damage >= 30){
							cr = ((float)c1.damage/c1.tcgeCard.hp)*100.0f;
							targ = c1;
						}
					}
					if(cr > rating)
					{
						rating = cr;
						chosenTarget = targ;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL30){
					//rate by the most damaged own attacker or support
					float cr = ((float)p2attackCard.damage/p2attackCard.tcgeCard.hp)*100.0f;
					if(p2attackCard.paralyzed) cr+=20;
					if(p2attackCard.crazy) cr+=20;
					Card3D targ = cr>0?p2attackCard:null;
					for(Card3D c1 : p2supportCard){
						if(((float)c1.damage/c1.tcgeCard.hp)*100.0f > cr){
							cr = ((float)c1.damage/c1.tcgeCard.hp)*100.0f;
							targ = c1;
						}
					}
					if(cr > rating)
					{
						rating = cr;
						chosenTarget = targ;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_CHANGECARDS){
					// Base 50, only 25 with a hero in hand; plus 25 without energy cards, else
					// plus 15 if energy was already applied this turn and minus 15 if not.
					if(p2bankCard.size() < 7){
						int heroCards = 0;
						int energyCards = 0;
						for(Card p2cards : p2cardHand){
							if(p2cards.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY)energyCards++;
							else if(isHero(p2cards.tcgeCard))heroCards++;
						}
						float rat = 50;
						if(heroCards >= 1)rat = 25;
						if(energyCards < 1){
							rat+=25;
						}else{
							rat+=energyApplied ? 15 : -15;
						}
						if(rat > rating){
							c = card;
							rating = rat;
						}
					}
				}else if(card.tcgeCard.cardType == TcgeCard.CARDTYPE_TROOPUPGRADE){
					//rate by the most damaged own card without an attachment
					float cr = 0;
					Card3D bestTar = null;
					if(p2attackCard.attached == null){
						cr = ((float)p2attackCard.damage/p2attackCard.tcgeCard.hp)*100.0f; 
						if(cr > 0){
							bestTar = p2attackCard;
						}
					}
					for(Card3D c1 : p2supportCard){
						if(c1.attached != null)continue;
						if(((float)c1.damage/c1.tcgeCard.hp)*100.0f > cr){
							cr = ((float)c1.damage/c1.tcgeCard.hp)*100.0f;
							bestTar = c1;
						}
					}
					for(Card3D c1 : p2bankCard){
						if(c1.attached != null)continue;
						if((((float)c1.damage/c1.tcgeCard.hp)*50.0f) > cr){
							cr = (((float)c1.damage/c1.tcgeCard.hp)*50.0f)*(c1.tcgeCard.hp/100.0f+1); 
							bestTar = c1;
						}
					}
					if(cr > rating)
					{
						rating = cr;
						chosenTarget = bestTar;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_PICK2CARDS){
					// 300 while the hand holds fewer than six cards.
					float rat = 0;
					if(p2cardHand.size() < 6){
						rat = 300;
					}else rat = 0;
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FIND2ENERGY){
					// 300 with fewer than five hand cards; with six or more, or three energies, 50
					// if under seven cards and under two energies, else 0; otherwise 100. Six
					// cards with one energy give 50.
					float rat = 100;
					int energyCards = 0;
					for(Card p2cards : p2cardHand){if(p2cards.tcgeCard.cardType == TcgeCard.CARDTYPE_BASIC_ENERGY)energyCards++;}
					if(p2cardHand.size() < 5){
						rat = 300;
					}else if(p2cardHand.size() >= 6 || energyCards >= 3){
						if(p2cardHand.size() < 7 && energyCards < 2) rat = 50;
						else rat = 0;
					}
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDBASICTROOP){
					float rat = 100;
					// 100 divided by the bank size in integers: three bank cards give 33.
					if(p2bankCard.size() > 0) rat = 100/p2bankCard.size();
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}else if(card.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDANYTROOP){
					float rat = 100;
					// 100 until the bank holds more than two, then 100 divided by its size: four
					// give 25.
					if(p2bankCard.size() > 2) rat = 100/p2bankCard.size();
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}
			}

		}
		if(c!=null)
		{
			// chosenTarget stays null for cards that were not rated against a target.
			p2useCard(c, chosenTarget);
			return true;
		}
		return false;
	}
    /**
     * Plays the chosen computer card with a four-second wait; each branch converts or flies the
     * card and discards it when the effect lands.
     */
    protected void p2useCard(final Card capply, final Card3D target) {
        waitTimer = 4.0f;
        if(ZombieWars.doDebug) Gdx.app.log("ZombieWars","Using card "+capply.tcgeCard.getName("en"));
        if(capply.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL30 ||
                capply.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL60) {
            // The heal card flies up and lands after 2.5 seconds; the 60 heal also costs the
            // target one energy.
            Card3D temp = p2card2Card3D(capply);
            p2doneCards.add(temp);
            actions.animate(temp,-0.6f,-1,9,325,2);
            stage.addAction(Actions.sequence(Actions.delay(2.5f),Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(capply.tcgeCard.cardSubType==TcgeCard.CARDSUBTYPE_HEAL30) {
                        heal(30, temp, target);
                    }else {
                        p2removeEnergy(target);
                        heal(60, temp, target);
                    }
                    sendToP2Done(temp);
                }
            })));
        }else if(capply.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_HEAL10MULTI) {
            //heal dmg
            final Card3D temp = p2card2Card3D(capply);
            p2doneCards.add(temp);
            //we heal all cards of the same element
            heal10Multi( temp,capply.tcgeCard.element);
            stage.addAction(Actions.sequence(Actions.delay(2.5f),Actions.run(new Runnable() {
                @Override
                public void run() {
                    sendToP2Done(temp);
                }
            })));
        }else if(capply.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_CHANGECARDS) {
            Card3D temp = p2card2Card3D(capply);
            p2doneCards.add(temp);
            actions.animate(temp,-0.6f,-1,9,325,2);
            // Snapshot of the hand at play time; the loop discards that many cards from the front,
            // since p2card2Card3D removes each one from the hand.
            final List<Card> oldList = new LinkedList();
            oldList.addAll(p2cardHand);
            stage.addAction(Actions.sequence(Actions.delay(2.0f),Actions.run(new Runnable() {
                @Override
                public void run() {
                    while(oldList.size() >0) {
                        Card card = p2cardHand.get(0);
                        oldList.remove(0);
                        sendToP2Done(p2card2Card3D(card));
                    }
                    sendToP2Done(temp);
                    stage.addAction(Actions.sequence(Actions.delay(0.25f),Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Five new cards are drawn only outside pvp.
                            if(!pvp) {
                                pickP2Cards(5);
                                orderP2HandCards();
                            }
                        }
                    })));
                }
            })));
        }else if(capply.tcgeCard.cardType==TcgeCard.CARDTYPE_TROOPUPGRADE) {
            // Upgrades fly as an effect and are attached on landing; the Card leaves the hand at
            // once.
            applyCardEffect(EFFECT_ENERGY,capply,target,new Runnable() {
                @Override
                public void run() {
                    target.applyCard(capply,BattleScreen.this);
                    capply.dispose();
                }
            });
            p2cardHand.remove(capply);
            p2cards.remove(capply);
        }else if(capply.tcgeCard.cardSubType==TcgeCard.CARDSUBTYPE_FINDBASICTROOP) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(EFFECT_STARTOSTAPLE,capply,target,new Runnable() {
                @Override
                public void run() {
                    // Takes the first card of type 1 among the first 50 of the computer's draw
                    // list, then reshuffles.
                    if(!pvp) p2pickCard(1,0,50,1);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==TcgeCard.CARDSUBTYPE_FINDANYTROOP) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(EFFECT_STARTOSTAPLE,capply,target,new Runnable() {
                @Override
                public void run() {
                    // Takes any card of types 1 to 9 among the first seven, then reshuffles.
                    if(!pvp) p2pickCard(-1,0,7,1);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==TcgeCard.CARDSUBTYPE_FIND2ENERGY) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(EFFECT_STARTOSTAPLE,capply,target,new Runnable() {
                @Override
                public void run() {
                    // Takes up to two cards of type 20 among the first 50, then reshuffles.
                    if(!pvp) p2pickCard(20,0,50,2);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==TcgeCard.CARDSUBTYPE_PICK2CARDS) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(EFFECT_STARTOSTAPLE,capply,target,new Runnable() {
                @Override
                public void run() {
                    if(!pvp) pickP2Cards(2);
                    sendToP2Done(temp);
                    orderP2HandCards();
                }
            });
        }else if(capply.tcgeCard.cardType!=TcgeCard.CARDTYPE_HEROLV2 &&
                capply.tcgeCard.cardType!=TcgeCard.CARDTYPE_HEROLV3 &&
                capply.tcgeCard.cardType!=TcgeCard.CARDTYPE_RAREHERO
                ) {
            applyCardEffect(EFFECT_ENERGY,capply,target,new Runnable() {
                @Override
                public void run() {
                    if(capply.tcgeCard.cardType!=TcgeCard.CARDTYPE_BASIC_ENERGY) {
                        //Discard this card
                        sendToP2Done(p2card2Card3D(capply));
                    }else {
                        p2cardHand.remove(capply);
                        p2cards.remove(capply);
                        switch(capply.tcgeCard.element) {
                            case 0:
                                target.basicEnergyLoaded++;
                                break;
                            case 1:
                                target.meatEnergyLoaded++;
                                break;
                            case 2:
                                target.bloodEnergyLoaded++;
                                break;
                            case 3:
                                target.psychoEnergyLoaded++;
                                break;
                            case 4:
                                target.cyborgEnergyLoaded++;
                                break;
                            case 5:
                                target.mankindEnergyLoaded++;
                                break;
                            case 6:
                                target.ghostEnergyLoaded++;
                                break;
                        }
                        target.refreshTexture(BattleScreen.this);
                        capply.dispose();
                    }
                }
            });
        }else{
            p2cardHand.remove(capply);
            applyCardEffect(EFFECT_UPGRADE,capply,target,new Runnable() {
                @Override
                public void run() {
                    p2cards.remove(capply);
                    p2cardList.remove(capply);
                    addUpgradeAffect(target);
                    target.tcgeCard = capply.tcgeCard;//switch to new card
                    target.refreshTexture(BattleScreen.this);
                    capply.dispose();
                }
            });
            p2cardHand.remove(capply);
            p2cards.remove(capply);
        }
    }

    /**
     * Heals 10 on every card on both fields and benches whose element matches, whoever played the
     * card.
     */
    private void heal10Multi(Card3D healed, int element) {
        if(p2attackCard!=null && p2attackCard.tcgeCard.element==element) {
            heal(10,healed,p2attackCard);
        }
        if(p1attackCard!=null && p1attackCard.tcgeCard.element==element) {
            heal(10,healed,p1attackCard);
        }
        for(Card3D d:p2supportCard) {
            if(d.tcgeCard.element==element) heal(10,healed,d);
        }
        for(Card3D d:p1supportCard) {
            if(d.tcgeCard.element==element) heal(10,healed,d);
        }
        for(Card3D d:p2bankCard) {
            if(d.tcgeCard.element==element) heal(10,healed,d);
        }
        for(Card3D d:p1bankCard) {
            if(d.tcgeCard.element==element) heal(10,healed,d);
        }
    }

    /**
     * Places the computer's starter: each basic hero is scored by ratingForStart, times 1.5 for
     * every hand card that evolves from it, truncated each time, so 80 becomes 120 then 180 with
     * two evolutions; the highest moves to (0, 1). Needs a basic hero in hand, which the opening
     * shuffle provides.
     */
    protected void player2PickStarter(){
        //pick basic Zombie by rating
        Map<Card,Integer> starters = new HashMap();
        for(Card card:p2cardHand) {
            if(card.tcgeCard.cardType==TcgeCard.CARDTYPE_HERO && card.tcgeCard.comesFrom==0) {
                starters.put(card,ratingForStart(card.tcgeCard));
            }
        }
        //calc best
        for(Map.Entry<Card,Integer> z:starters.entrySet()) {
            for(Card card:p2cardHand) {
                if(card.tcgeCard.comesFrom==z.getKey().tcgeCard.id) z.setValue((int)(z.getValue()*1.5f));
            }
        }
        Map.Entry<Card,Integer> top = null;
        for(Map.Entry<Card,Integer> score:starters.entrySet()) {
            if(top==null || score.getValue()>top.getValue()) top = score;
        }
        p2attackCard = new Card3D(top.getKey(),this);
        p2attackCard.environment = environment;
        p2cardHand.remove(top.getKey());
        p2cards.remove(top.getKey());
        actions.animatePath(p2attackCard,0,1,1.01f,0,2);
        game.getSoundManager().play(game.sfxtobank);
    }
    /**
     * Banks the computer's basic heroes by the same score, best first, until none is left or four
     * are banked; returns false when nothing could be banked.
     */
    protected boolean player2PickBank(){
        //pick highest rated basic zombies
        Map<Card,Integer> starters = new HashMap();
        for(Card card:p2cardHand) {
            if(card.tcgeCard.cardType==TcgeCard.CARDTYPE_HERO && card.tcgeCard.comesFrom==0) {
                starters.put(card,ratingForStart(card.tcgeCard));
            }
        }
        //calc best
        for(Map.Entry<Card,Integer> z:starters.entrySet()) {
            for(Card card:p2cardHand) {
                if(card.tcgeCard.comesFrom==z.getKey().tcgeCard.id) z.setValue((int)(z.getValue()*1.5f));
            }
        }
        if(starters.isEmpty() || p2bankCard.size() >= 4) return false;
        while(!starters.isEmpty() && p2bankCard.size() < 4) {
            Map.Entry<Card,Integer> top = null;
            for(Map.Entry<Card,Integer> score:starters.entrySet()) {
                if(top==null || score.getValue()>top.getValue()) top = score;
            }
            Card3D newCard = new Card3D(top.getKey(),this);
            newCard.environment = environment;
            p2cardList.remove(top.getKey());
            p2cardHand.remove(top.getKey());
            p2cards.remove(top.getKey());
            sendToP2Bank(newCard);
            starters.remove(top.getKey());
        }
        return true;
    }

    /**
     * hp plus, for each damaging attack, its damage divided by its total cost: hp 60 and a
     * 20-damage attack with cost 2 give 70.
     */
    private Integer ratingForStart(TcgeCard card) {
        int dmg = card.hp;
        for(CardAttack a:card.getAttacks()) {
            //only attacks that deal damage are counted
            if(a.dealsDamage()){
                dmg += a.getAttackDmg()/(a.getCostBasic()+a.getCostSpecialType());
            }
        }
        return dmg;
    }

    /**
     * Draws up to amount cards from the top of the draw pile into the hand, never past seven, and
     * returns how many came. faceUp turns them at once; the opening deal passes false.
     */
    protected int pickP1Cards(int amount,boolean faceUp){
        // In debug builds a draw of more than six is logged with a stack trace, made by throwing
        // and catching an exception.
        if(ZombieWars.doDebug) if(amount>6) {
            try {
                throw new Exception("Picking P1 Cards:"+amount);
            }catch(Exception e2) {
                Gdx.app.log("ZombieWars",e2.getMessage(),e2);
            }
        }
        if(p1cardHand.size()>6) return 0;
        // The draw sound plays once, except for a request of seven or more.
        if(amount<7) game.getSoundManager().play(game.sfxdraw);
        if(amount > p1cardList.size()) amount = p1cardList.size();
        int a = 0;
        for(int i=0;i<amount;i++) {
            if(p1cardHand.size() < 7) {
                Card face = p1cardList.remove(p1cardList.size()-1);
                p1cards.remove(face);
                final Card3D top = new Card3D(face,this);
                top.angle = 180;
                top.environment = environment;
                p1cardHand.add(top);
                // Slot x is the new hand size minus 4, matching the i - 3 of orderP1Handcards.
                actions.animatePath(top,p1cardHand.size()-4,-6f,1.1f,faceUp?0:180,1);
                a++;
            }
        }
        return a;
    }


    /**
     * Moves up to amount cards from the top of the computer's draw list to its hand with no limit
     * here; callers check the hand size, and orderP2HandCards lays them out.
     */
    protected void pickP2Cards(int amount) {
        if(amount<7) game.getSoundManager().play(game.sfxdraw);
        if(amount > p2cardList.size()) amount = p2cardList.size();
        for(int i=0;i<amount;i++) {
            Card face = p2cardList.remove(p2cardList.size()-1);
            p2cardHand.add(face);
        }
    }

    /**
     * The computer's side of openDeckForPick: of the first max cards of its deck, the first
     * cardNumber that pass the same filter go to its hand.
     */
    protected void p2pickCard(int cardType, int cardSubType, int max, int cardNumber) {
        List<Card> picked = new LinkedList<Card>();
        for (int i = 0; i < max && i < p2cardList.size() && picked.size() < cardNumber; i++) {
            Card act = p2cardList.get(i);
            // Type -1 accepts types 1 to 9 and 0 any type; subtype 0 accepts any subtype.
            if ((cardType == 0 || act.tcgeCard.cardType == cardType
                    || (cardType == -1 && 1 <= act.tcgeCard.cardType && act.tcgeCard.cardType <= 9))
                    && (cardSubType == 0 || act.tcgeCard.cardSubType == cardSubType))
                picked.add(act);
        }
        if (picked.isEmpty())
            return;
        game.getSoundManager().play(game.sfxdraw);
        p2cardList.removeAll(picked);
        p2cardHand.addAll(picked);
    }

    /**
     * Checks the last seven cards, the ones dealt first: with 40 cards, indexes 39 down to 33.
     */
    public boolean hasBasicZombieUnderFirst7(List<Card> hand) {
        int styleX = hand.size();
        // only the top 7 cards (end of the list) are checked
        for(int i = styleX-1;i>=0;i--) {
            if(hand.get(i).tcgeCard.cardType==TcgeCard.CARDTYPE_HERO &&
                    hand.get(i).tcgeCard.comesFrom == 0) return true;
            if(styleX-i>=7) break;
        }
        return false;
    }

    /**
     * The camera gets a fixed position; the computed distance, a half-width of 3.5 stretched by
     * height over width in portrait and divided by the tangent of half the field of view, is only
     * logged in debug builds.
     */
    @Override
    public void resize(int width, int height) {
        float z = 3.5f;
        if(height > width) {
            z *= height/((float)width);
        }
        float h = (float)Math.tan(cam.fieldOfView * 0.017453292f*0.5f);
        z = z/h;
        if(ZombieWars.doDebug) Gdx.app.log("ZombieWars","Distance:"+z);
        cam.viewportWidth = width;
        cam.viewportHeight = height;
        cam.position.set(0, -2.50f, 11.9007530f);
        cam.lookAt(0,0,0);
        cam.update();
        super.resize(width,height);
    }

    /**
     * Slides the tutorial text out, switches step and text halfway at 0.5 seconds and slides it
     * back in; the lighting for the new step changes at once. Steps not listed keep the current
     * lighting.
     */
    public void setTutorialStep(final int step) {
        tutorialText.addAction(Actions.sequence(Actions.moveBy(-1000,0,0.5f, Interpolation.sineIn),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        tutorialStep = step;
                        tutorialText.setText(game.msg.get("tutorial"+tutorialStep));
                    }
                }),
                Actions.moveBy(1000,0,0.5f, Interpolation.sineOut))
                );
        if(step==3) {
            removeLighting();
            darken(p1attackCard);
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=21){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard)  darken(d);
        }else if(step==4) {
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=12){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
        }else if(step==5){
            for(Card3D d:p1cardHand){
                darken(d);
            }
        }else if(step==6) {
            normalLight(p1attackCard);
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=18){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
        }else if(step==7) {
            removeLighting();
            darken(p1attackCard);
            for(Card3D d:p1cardHand){
                darken(d);
            }
            for(Card3D d:p1bankCard){
                if(d.tcgeCard.id!=21){
                    darken(d);
                }
            }
        }else if(step==8) {
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=12){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==9){
            for(Card3D d:p1cardHand){
                darken(d);
            }
        }else if(step==10) {
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=74){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==11) {
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=12){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==12) {
            //no lighting changes in this step
        }else if(step==13) {
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=12){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==14) {
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=58){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==15) {
            //no lighting changes in this step
        }else if(step==16) {
            removeLighting();
            darken(p1attackCard);
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=12){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
        }else if(step==17){
            removeLighting();
            for(Card3D d:p1cardHand){
               darken(d);
            }
            for(Card3D d:p1bankCard) darken(d);
        }else if(step==18){
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=9){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }else if(step==20){
            removeLighting();
            for(Card3D d:p1cardHand){
                if(d.tcgeCard.id!=15){
                    darken(d);
                }
            }
            for(Card3D d:p1bankCard) darken(d);
            for(Card3D d:p1supportCard) darken(d);
        }
    }

	/**
	 * Closes the innermost layer: the card view, then the selection, then the first back listener
	 * that handles it, and otherwise leaves for the menu. The press always counts as handled.
	 */
	@Override
	public boolean onBackPressed() {
		if (cardOpen) {
			hideCardView();
			return true;
		}
		if (stage.getActors().contains(selectGroup, true)) {
			closeSelect();
			return true;
		}

		// A copy, so a listener may remove itself while being called.
		for (BackListener listener : new LinkedList<BackListener>(backListeners)) {
			if (listener.onBackPressed())
				return true;
		}
		game.battle2menu();
		return true;
	}

	/**
	 * Moves the card with the given id to newPosition, counted after removal. Example: [A, B, C]
	 * with C's id and 0 gives [C, A, B]. If no card has the id, the list stays as it is.
	 */
	public void sortList(int newPosition, int id, ArrayList<Card> list) {
		Iterator<Card> iterator = list.iterator();
		int position = 0;
		while (iterator.hasNext()) {
			if (iterator.next().tcgeCard.id == id) {
				break;
			}
			position++;
		}
		// position equals the size when no card matched.
		if (position < list.size())
			list.add(newPosition, list.remove(position));
	}

	/**
	 * Ends the battle as a win, once: any call at 1210 or later is ignored. Sends the counted
	 * stats to the callback and clears rewards, so the screen waits in 1212 for the new ones.
	 */
	protected void win() {
		if (state >= 1210) {
			return;
		}
		state = STATE_PREEND;
		waitTimer = 1;
		win = true;
		rewards = null;
		if (!pvp) {
			game.getCallback().winCampaign(campaignPart, game.getActiveHero(), killedEnemies, upgraded, dealtDamage);
		} else {
			game.getCallback().winPvp(game.getPvpOpponent(), game.getActiveHero(), killedEnemies, upgraded, dealtDamage);
		}
	}

	/**
	 * The losing counterpart of win, with the same once-only guard and reset of rewards.
	 */
	private void loose() {
		if (state >= 1210) {
			return;
		}
		state = STATE_PREEND;
		waitTimer = 1;
		win = false;
		rewards = null;
		if (!pvp) {
			game.getCallback().looseCampaign(campaignPart, game.getActiveHero(), killedEnemies, upgraded, dealtDamage);
		} else {
			game.getCallback().loosePvp(game.getPvpOpponent(), game.getActiveHero(), killedEnemies, upgraded,
					dealtDamage);
		}
	}

	/**
	 * Takes hand cards out of the draw list, adds them to the batch when missing and lays them out
	 * at x i - 3 on y 7.
	 */
	protected void orderP2HandCards() {
		for (int i = 0; i < p2cardHand.size(); i++) {
			p2cardList.remove(p2cardHand.get(i));
			if (!p2cards.contains(p2cardHand.get(i))) {
				p2cards.add(p2cardHand.get(i));
			}
			actions.animate(p2cardHand.get(i), i - 3, 7f, 1.1f, 0f, 1f);
			if (ZombieWars.doDebug) {
				Gdx.app.log("ZombieWars", "Card " + (i + 1) + ": " + p2cardHand.get(i).tcgeCard.getName("en"));
			}
		}
	}

	/**
	 * Opens a picker over the player's done pile, newest first. Cards that pass the type filter
	 * can be tapped; a tap moves the image to the lower row, and another moves it back.
	 */
	public void openDoneForPick(int cardType, int cardSubType, int max, int cardNumber) {
		orderP1Handcards();
		openAction = ACTION_REVIVE_CARD;
		selectGroup = new Group();
		selectGroup.setSize(stage.getWidth(), 1400);
		pickCardType = cardType;
		pickCardSubType = cardSubType;
		pickCardNumber = cardNumber;
		avail3DCards = new LinkedList<Card3D>();
		picked3DCards = new LinkedList<Card3D>();
		Table table = new Table();
		final Table selectedCards = new Table();
		table.setHeight(600);
		selectedCards.setHeight(600);
		for (int i = 0; i < max; i++) {
			if (i < p1doneCards.size()) {
				final Card3D act = p1doneCards.get(p1doneCards.size() - i - 1);
				avail3DCards.add(act);
				final Image img = new Image(game.getCardFor(act.tcgeCard));
				img.setTouchable(Touchable.enabled);
				final Cell cell = table.add(img).height(400).width(300).pad(20);
				if ((cardType == 0 || act.tcgeCard.cardType == cardType
						|| (cardType == -1 && 1 <= act.tcgeCard.cardType && act.tcgeCard.cardType <= 9))
						&& (cardSubType == 0 || act.tcgeCard.cardSubType == cardSubType)) {
					img.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							// Table.removeActor empties the old cell when the image moves to the
							// lower row, so the cell still holding it means the image is in the
							// upper row.
							if (cell.getActor() == img) {
								if (picked3DCards.size() < pickCardNumber) {
									picked3DCards.add(act);
									selectedCards.add(img).height(400).width(300).pad(20);
								}
							} else {
								cell.setActor(img);
								picked3DCards.remove(act);
								// The lower row keeps an empty cell when an image leaves it, so
								// shrink rebuilds the row.
								shrink(selectedCards);
							}
						}
					});
				}
			}
		}
		ScrollPane pane = new ScrollPane(table);
		pane.setSize(stage.getWidth(), 600);
		pane.setY(750f);
		selectGroup.addActor(pane);

		ScrollPane selectedPane = new ScrollPane(selectedCards);
		selectedPane.setSize(stage.getWidth(), 600);
		selectedPane.setY(100f);
		selectGroup.addActor(selectedPane);
		selectGroup.setPosition(0, 200f);
		modalOverlay.setHeight(stage.getHeight());
		stage.addActor(modalOverlay);
		stage.addActor(selectGroup);
		if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FIND2ENERGY) {
			overlayLabel.setText(game.msg.get("pick2Energy"));
		} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDANYTROOP) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDBASICTROOP) {
			overlayLabel.setText(game.msg.get("pickBasicTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_REVIVE) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else {
			overlayLabel.setText(game.msg.get("findCard"));
		}
		stage.addActor(yesOrb);
		stage.addActor(overlayLabel);
		stage.addActor(noOrb);
	}

	/**
	 * The same picker over the draw list, from index 0, for the find cards.
	 */
	public void openDeckForPick(int cardType, int cardSubType, int max, int cardNumber) {
		orderP1Handcards();
		openAction = ACTION_PICK_CARD;
		selectGroup = new Group();
		selectGroup.setSize(stage.getWidth(), 1400);
		pickCardType = cardType;
		pickCardSubType = cardSubType;
		pickCardNumber = cardNumber;
		availCards = new LinkedList<Card>();
		pickedCards = new LinkedList<Card>();
		Table table = new Table();
		final Table selectedCards = new Table();
		table.setHeight(600);
		selectedCards.setHeight(600);
		for (int i = 0; i < max; i++) {
			if (i < p1cardList.size()) {
				final Card act = p1cardList.get(i);
				availCards.add(act);
				final Image img = new Image(game.getCardFor(p1cardList.get(i).tcgeCard));
				img.setTouchable(Touchable.enabled);
				final Cell cell = table.add(img).height(400).width(300).pad(20);
				if ((cardType == 0 || act.tcgeCard.cardType == cardType
						|| (cardType == -1 && 1 <= act.tcgeCard.cardType && act.tcgeCard.cardType <= 9))
						&& (cardSubType == 0 || act.tcgeCard.cardSubType == cardSubType)) {
					img.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							if (cell.getActor() == img) {
								if (pickedCards.size() < pickCardNumber) {
									pickedCards.add(act);
									selectedCards.add(img).height(400).width(300).pad(20);
									game.getSoundManager().play(game.sfxdraw);
								}
							} else {
								cell.setActor(img);
								pickedCards.remove(act);
								shrink(selectedCards);
								game.getSoundManager().play(game.sfxmove);
							}
						}
					});
				}
			}
		}
		ScrollPane pane = new ScrollPane(table);
		pane.setSize(stage.getWidth(), 600);
		pane.setY(750f);
		selectGroup.addActor(pane);

		ScrollPane selectedPane = new ScrollPane(selectedCards);
		selectedPane.setSize(stage.getWidth(), 600);
		selectedPane.setY(100f);
		selectGroup.addActor(selectedPane);
		selectGroup.setPosition(0, 200f);
		modalOverlay.setHeight(stage.getHeight());
		stage.addActor(modalOverlay);
		stage.addActor(selectGroup);
		if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FIND2ENERGY) {
			overlayLabel.setText(game.msg.get("pick2Energy"));
		} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDANYTROOP) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == TcgeCard.CARDSUBTYPE_FINDBASICTROOP) {
			overlayLabel.setText(game.msg.get("pickBasicTroop"));
		} else {
			overlayLabel.setText(game.msg.get("findCard"));
		}
		stage.addActor(yesOrb);
		stage.addActor(overlayLabel);
		stage.addActor(noOrb);

	}

	/**
	 * Closes the gaps that images moved back to the upper row leave in the picked row.
	 */
	protected void shrink(Table table) {
		Array<Actor> actors = new Array<Actor>();
		for (Cell cell : table.getCells())
			if (cell.getActor() != null)
				actors.add(cell.getActor());
		table.clearChildren();
		for (Actor actor : actors)
			table.add(actor).height(400).width(300).pad(20);
	}

	/**
	 * Closes the picker, then moves each picked card from the draw pile into the hand as a Card3D,
	 * with no hand limit, and reshuffles the pile.
	 */
	protected void acceptPickedCards() {
		closeSelect();
		if (pickedCards.isEmpty()) {
			return;
		}
		game.getSoundManager().play(game.sfxdraw);

		for (Card act : pickedCards) {

			p1cardList.remove(act);
			p1cards.remove(act);
			Card3D magicCard = new Card3D(act, this);
			magicCard.angle = 180;
			magicCard.environment = environment;
			p1cardHand.add(magicCard);
			actions.animatePath(magicCard, p1cardHand.size() - 4, -6f, 1.1f, 0f, 1f);
		}

		shuffleP1();
		blockUI(2);
	}

	/**
	 * Does nothing here; a subclass can override it to react to each card the player plays, with
	 * the target when there is one.
	 */
	protected void p1usedCard(final Card3D d,final Card3D p2) {

	}
	


	/**
	 * Moves the cards picked in the selection from the done pile back into the hand.
	 */
	protected void acceptRevivedCards() {
		closeSelect();

		if (picked3DCards.isEmpty())
			return;

		// play the draw sound
		game.getSoundManager().play(game.sfxdraw);
		// add them all back to hand

		for (Card3D k : picked3DCards) {
			p1doneCards.remove(k);
			k.angle = 180;
			k.environment = environment;
			p1cardHand.add(k);
			actions.animatePath(k, p1cardHand.size() - 4, -6f, 1.1f, 0, 1.f);
		}
		// block the UI while the cards animate
		blockUI(2);


	}

	/**
	 * Removes the picker and its prompts and resets openAction.
	 */
	private void closeSelect() {
		selectGroup.remove();
		modalOverlay.remove();
		yesOrb.remove();
		noOrb.remove();
		overlayLabel.remove();
		openAction = 0;
	}
	
	/**
	 * A texture of a downloaded image, kept until onEnd; the pixmap is released at once.
	 */
	protected Texture downloaded(Pixmap pm) {
		Texture t = new Texture(pm);
		pm.dispose();
		downloadedTextures.add(t);
		return t;
	}

	public void removeEffect(final ParticleEffectActor p) {
		// effects are not reused
		p.remove();
		p.dispose();
	}

	/**
	 * Marks the screen ended first, so render stops drawing what follows, then disposes every list
	 * of 3D cards, each card in its own try so one failure does not stop the rest, the downloaded
	 * textures and both batches.
	 */
	@Override
	public void onEnd() {
		ended = true;
		Gdx.app.log("ZombieWars","Battle finished");
		if (p1attackCard != null) {
			try {
				p1attackCard.dispose();
			} catch (Exception e) {
				
			}
		}
		if (p2attackCard != null) {
			try {
				p2attackCard.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card3D k : p1supportCard) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card3D k : p2supportCard) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		
		for (Card3D k : p1bankCard) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card3D k : p2bankCard) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		
		for (Card3D k : p1cardHand) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card3D k : p1doneCards) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card3D k : p2doneCards) {
			try {
				k.dispose();
			} catch (Exception e) {
				
			}
		}
		for (Card k : p2cardHand) {
		}
		
		for (Texture t : downloadedTextures) {
			t.dispose();
		}
		downloadedTextures.clear();
		p1material.clear();
		p2material.clear();
		try {
			p1cards.dispose();
		} catch (Exception e) {
			
		}
		try {
			p2cards.dispose();
		} catch (Exception e) {
			
		}
		super.onEnd();
	}
	
	/**
	 * Called when a card's texture changes: if it is the card shown enlarged, the big image is
	 * rebuilt from the new face.
	 */
	public void checkForRefresh(final Card3D battle) {
		if (chosenCardImage != null && stage.getActors().contains(chosenCardImage, true)) {
			if (battle == chosenCard) {
				final TextureRegion textureRegion = new TextureRegion(chosenCard.front.getTexture());
				textureRegion.flip(false, true);
				chosenCardImage.setDrawable(new TextureRegionDrawable(textureRegion));
			}
		}
	}

}
