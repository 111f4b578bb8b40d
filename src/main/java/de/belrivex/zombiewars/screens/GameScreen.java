package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;

/**
 * Screen that renders the cards in 3D with shadows.
 */
public class GameScreen extends StagedScreen {
	// The game, required to change screens.
	private final ZombieWars game;
	// The game stage
	private final Stage stage;
	// The camera used to see our stuff in 3D
	private final PerspectiveCamera cam;
	// The camera input handler
	private final CameraInputController camController;
	private final InputMultiplexer inputMultiplexer;

	/** the {@link ModelBatch} used to draw the model on the screen **/
	private final ModelBatch modelBatch;

	private final ModelBatch shadowBatch;
	private final DirectionalShadowLight shadowLight;
	private final Environment environment;

	public static final float MINIMUM_VIEWPORT_SIZE = 7.0f;
	public static final float CARD_WIDTH = 1f;
	public static final float CARD_HEIGHT = 1.385f;
	private final TextureAtlas atlas;
	protected CardBatch cards;

	/**
	 * Creates a new game screen.
	 * 
	 * @param game
	 *            The core game, required for screen switching
	 */
	public GameScreen(ZombieWars game) {
		this.game = game;

		stage = new Stage(new StretchViewport(960f, 1600f));

		cam = new PerspectiveCamera();
		cam.position.set(0, 0, 10);
		cam.lookAt(0, 0, 0);

		camController = new CameraInputController(cam);

		inputMultiplexer = new InputMultiplexer();
		// The stage is added first so UI actors get touch events before the camera controller can
		// turn them into camera moves.
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(camController);

		modelBatch = new ModelBatch();
		atlas = new TextureAtlas("data/carddeck.atlas");
		// Only the atlas's first texture page is bound, so every card region must sit on that
		// page. Fragments with alpha below 0.2 are discarded rather than blended.
		Material material = new Material(
				TextureAttribute.createDiffuse(atlas.getTextures().first()),
				new BlendingAttribute(false, 1f),
				FloatAttribute.createAlphaTest(.2f));
		cards = new CardBatch(material);

		shadowBatch = new ModelBatch(new DepthShaderProvider());

		// The first two arguments are the depth map resolution, the next two the
		// area covered by this light, the last two the near and far planes
		shadowLight = new DirectionalShadowLight(1024, 1024, 10f, 10f, 1f, 20f);
		shadowLight.set(0.8f, 0.8f, 0.8f, -0.4f, -0.4f, -0.4f);

		environment = new Environment();
		environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.4f, 0.4f,
				0.4f, 1f));
		environment.add(shadowLight);
		// Assigning shadowMap is what makes the main pass sample the depth map; adding the light
		// alone only lights the scene.
		environment.shadowMap = shadowLight;

	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public void resize(int width, int height) {
		// move the camera back so the minimum viewport size fits the screen
		float size = MINIMUM_VIEWPORT_SIZE * 0.5f;
		// In portrait the width is the limiting side, so the half-size is scaled by height/width.
		// Example: 480x800 gives 3.5 * 800/480 = 5.83; with a 90 degree field of view tan 45° is
		// 1, so the camera sits 5.83 units back and 7 units fit across.
		float distance = height > width ?
				size * (1f / ((float) width / (float) height)) :
				size;
		distance /= (float) Math.tan((0.5f * cam.fieldOfView) * MathUtils.degreesToRadians);
		cam.viewportWidth = width;
		cam.viewportHeight = height;
		cam.position.set(0, 0, distance);
		cam.lookAt(0, 0, 0);
		cam.update();
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void onStart() {
		game.fadeIn(getStage());
		Gdx.input.setInputProcessor(inputMultiplexer);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		camController.update();

		// Render shadows
		shadowLight.begin(Vector3.Zero, Vector3.Zero);
		// The depth pass must run before the main pass, which reads the shadow map it fills.
		shadowBatch.begin(shadowLight.getCamera());
		shadowBatch.render(cards);
		shadowBatch.end();
		shadowLight.end();

		modelBatch.begin(cam);
		modelBatch.render(cards, environment);
		modelBatch.end();

		// The stage is drawn after the 3D pass so the UI overlays the cards.
		getStage().act(delta);
		getStage().draw();
	}

	@Override
	public void dispose() {
		modelBatch.dispose();
		shadowBatch.dispose();
		shadowLight.dispose();
		cards.dispose();
		atlas.dispose();
		stage.dispose();
		super.dispose();
	}

}
