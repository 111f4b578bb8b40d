/*
 * Builds a help menu on a 960 by 1600 stretched stage. onStart clears the stage and adds the
 * background, a framed header panel and the title label, then calls showTopic to build the content
 * panel. With chosenTopic at 0 that panel lists ten clickable topic labels; with 1 to 10 it shows
 * that topic's text. selectTopic and onBackPressed change chosenTopic and rebuild the panel, which
 * slides in from the right while the previous one slides out to the left. showTopic depends on
 * border and helpTopic, so onStart must run before it.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;

public class HelpScreen extends StagedScreen {
	// The game, required to change screens.
	private final ZombieWars game;
	// The game stage
	private final Stage stage;
	private final InputMultiplexer inputMultiplexer;
	/**
	 * Content panel now on screen; null until the first showTopic call, then replaced by a new
	 * group on every call.
	 */
	private Group mainGroup;
	private Group helpGroup;
	private Label helpTopic;
	private final SpriteBatch batch;
	private NinePatch border;
	/**
	 * 0 means the topic list is shown; 1 to 10 select the topic whose text is read from the
	 * message keys "help<n>_<k>".
	 */
	private int chosenTopic = 0;

	/**
	 * Creates a new help screen.
	 * 
	 * @param game
	 *            The core game, required for screen switching
	 */
	public HelpScreen(final ZombieWars game) {
		this.game = game;
		stage = new Stage(new StretchViewport(960f, 1600f));
		inputMultiplexer = new InputMultiplexer();
		inputMultiplexer.addProcessor(stage);
		batch = new SpriteBatch();
	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public void onStart() {
		// The four numbers are the left, right, top and bottom stretch margins of the nine-patch.
		// The texture must already be loaded in game.manager, because get fails for an asset that
		// isn't loaded.
		border =
				new NinePatch(
						new TextureRegion(game.manager
								.get("data/border.png", Texture.class)),
						66, 105, 51, 93);

		// Clearing first keeps repeated visits from stacking a second copy of every actor.
		// Resetting the topic makes each visit open on the list.
		stage.clear();
		chosenTopic = 0;

		TextureRegion image = new TextureRegion(game.menuBack);
		Image menuBackView = new Image(image);
		menuBackView.setWidth(stage.getWidth());
		menuBackView.setHeight(stage.getHeight());
		stage.addActor(menuBackView);

		// Children sit at y 100 to 400 inside the group, so raising it to 1200 puts the frame at
		// stage y 1300 to 1600. The title label at 1450 falls inside that band.
		mainGroup = new Group();
		Image image1 = new Image(game.black);
		image1.setWidth(800);
		image1.setHeight(240);
		image1.setPosition(58,150);
		image1.setColor(1, 1, 1, 0.6f);
		mainGroup.addActor(image1);

		image1 = new Image(border);
		image1.setWidth(880);
		image1.setHeight(300);
		image1.setX(50);
		image1.setY(100);
		mainGroup.addActor(image1);
		mainGroup.setY(1200);
		getStage().addActor(mainGroup);
		
		helpTopic = new Label(game.msg.get("chooseTopic"), game.whiteFontStyle);
		helpTopic.setWidth(750f);
		helpTopic.setAlignment(Align.center);
		// 480 is half the stage width, so x = 480 - 750/2 = 105 centres the 750-wide label.
		helpTopic.setPosition(480f-helpTopic.getWidth()/2f, 1450f);
		getStage().addActor(helpTopic);
		
		
		// Called only after helpTopic and border exist, because showTopic sets the label's text
		// and frames the panel with the border.
		showTopic();

		game.fadeIn(getStage());
		Gdx.input.setInputProcessor(inputMultiplexer);
	}
	
	private void showTopic(){
		float y =0;
		if(helpGroup != null){
			// Copying the field into a final local lets the Runnable remove this exact group after
			// the slide-out, even though helpGroup will already point at the new panel by then.
			final Group thisGroup = helpGroup;
			// the old help panel moves out of the view
			thisGroup.addAction(Actions.sequence(
					Actions.moveBy(-1000, 0, 0.5f, Interpolation.sineIn),
					Actions.run(new Runnable() {
						@Override
						public void run() {
							thisGroup.remove();
						}
					})
					));
		}
		helpGroup = new Group();
		Image image1 = new Image(game.black);
		image1.setWidth(800);
		image1.setHeight(1190);
		image1.setPosition(58,100);
		image1.setColor(1, 1, 1, 0.6f);
		helpGroup.addActor(image1);

		image1 = new Image(border);
		image1.setWidth(880);
		image1.setHeight(1250);
		image1.setX(50);
		image1.setY(50);
		helpGroup.addActor(image1);

		getStage().addActor(helpGroup);
		// Starts 1000 units to the right, off the 960-wide stage; the move added at the end of
		// showTopic brings it to x 0.
		helpGroup.setPosition(1000, 0);
		if(chosenTopic == 0){
			helpTopic.setText(game.msg.get("chooseTopic"));
			
			// Ten entries, i = 1 to 10, with y = 1250 - i*100, which runs from 1150 down to 250,
			// one line every 100 units.
			for (int i = 1; i < 11; i++) {
				y = 1250-i*100;
				Label label =
						new Label(game.msg.get("helptopic" + i),
								game.goldFontStyle);
				label.setPosition(100, y);
				// The anonymous listener can only capture an effectively final variable, so each
				// label keeps its own copy of the index.
				final int finalI = i;
				label.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						selectTopic(finalI);
					}
				});
				helpGroup.addActor(label);
			}
		}else{
			// Each branch below adds one to three wrapped labels at x 100, 750 wide, at 0.75 font
			// scale, placed at heights set per topic. A chosenTopic outside 1 to 10 changes only
			// the title and adds no text.
			helpTopic.setText(game.msg.get("helptopic" + chosenTopic));
			if(chosenTopic==1){
				Label label = new Label(game.msg.get("help1_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 1050);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help1_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 650);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help1_3"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 300);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==2){
				Label label = new Label(game.msg.get("help2_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 950);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help2_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 350);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==3){
				Label label = new Label(game.msg.get("help3_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 1050);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==4){
				Label label = new Label(game.msg.get("help4_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 1000);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help4_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 650);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help4_3"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 300);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==5){
				Label label = new Label(game.msg.get("help5_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 950);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help5_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 350);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==6){
				Label label = new Label(game.msg.get("help6_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 950);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help6_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 350);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==7){
				Label label = new Label(game.msg.get("help7_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 900);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==8){
				Label label = new Label(game.msg.get("help8_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 900);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==9){
				Label label = new Label(game.msg.get("help9_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 900);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}else if(chosenTopic==10){
				Label label = new Label(game.msg.get("help10_1"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 950);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);

				label = new Label(game.msg.get("help10_2"),game.whiteFontStyle);
				label.setFontScale(0.75f);
				label.setPosition(100, 350);
				label.setWrap(true);
				label.setWidth(750f);
				helpGroup.addActor(label);
			}
		}
		

		// the new help panel moves into the view
		helpGroup.addAction(Actions.moveBy(-1000, 0, 0.5f, Interpolation.sine));
	}

	/**
	 * Reached from the topic labels' click listeners. It stores the index before rebuilding,
	 * because showTopic reads chosenTopic to decide what to draw, and then plays the click sound.
	 */
	public void selectTopic(int i) {
		chosenTopic = i;
		showTopic();
		game.getSoundManager().play(game.sfxclick);
	}
	
	@Override
	public boolean onBackPressed() {
		// From an open topic, going back returns to the list and returns true to mark the press as
		// handled. From the list, the superclass decides what happens.
		if(chosenTopic>0){
			chosenTopic = 0;
			showTopic();
			return true;
		}else{
			return super.onBackPressed();
		}
	}
}
