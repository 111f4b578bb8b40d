/*
 * Plays the startup sequence: a logo, the game title, a flicker between the title and a zombie
 * image, then four captioned panning intro pages before fading to the menu. The timing is driven
 * by scene2d actions rather than by render. The constructor's action chain waits for both asset
 * managers and then calls initialize, which schedules the flicker and showIntro1, and each
 * showIntro page schedules the next. Intro textures come from a private AssetManager, while the
 * title texture is stored on the game object. A skip orb is re-added on every page and passes the
 * skip to the game's back handling.
 */
package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.viewport.StretchViewport;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.screens.components.Orb;


public class SplashScreen extends StagedScreen {
	private final Texture logo;
	private final Image logoImage;
	private final Image title;
	private final Stage stage;
	boolean repos = true;
	private final ZombieWars game;
	/**
	 * Private to this screen; the constructor only queues the intro and zombie images, and the
	 * finishLoading call in the action chain blocks until they are loaded.
	 */
	protected AssetManager internalManager;

	private Image intro1, intro2, intro3, intro4, fader, zombie2Img, sbacki;
	private Orb skip;
	private Texture sback, zombie2;

	public SplashScreen(final ZombieWars game) {
		this.game = game;
		internalManager = new AssetManager();
		internalManager.load("data/intro1.jpg", Texture.class);
		internalManager.load("data/intro2.jpg", Texture.class);
		internalManager.load("data/intro3.jpg", Texture.class);
		internalManager.load("data/intro4.jpg", Texture.class);
		internalManager.load("data/zombie2.jpg", Texture.class);
		// In this 960×1600 space, x 480 is the horizontal centre and y 2000 lies above the top
		// edge, which is how actors are hidden below.
		stage = new Stage(new StretchViewport(960, 1600));
		logo = new Texture(Gdx.files.internal("data/belrivex.png"));
		logo.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		logoImage = new Image(logo);
		// The title texture is kept on the game, so onEnd disposes only the logo and the private
		// manager.
		game.title = new Texture(Gdx.files.internal("data/title.png"));
		game.title.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		title = new Image(game.title);
		// Timeline: the logo shows for 2s and fades over 0.5s, then the title takes its place, and
		// 1s later the assets load and initialize runs.
		ParallelAction logoAni = Actions.parallel(
				Actions.sequence(
						Actions.delay(2),
						Actions.fadeOut(.5f),
						Actions.run(new Runnable() {

							@Override
							public void run() {
								logoImage.setPosition(-logoImage.getWidth(), 0);
								title.setPosition(480f, 800f - (title.getHeight() / 2f));
								// The title starts at zero horizontal scale and grows to full
								// width over 1s with sine easing.
								title.setScale(0, 1);
								title.addAction(Actions.parallel(Actions.forever(Actions.run(new Runnable() {

									@Override
									public void run() {
										// Scaling grows from the left edge, so x is reset every
										// frame to keep the centre at 480; e.g. width 600 at scale
										// 0.5 gives 480 - 150 = 330.
										title.setX(480f - (title.getWidth() * title.getScaleX()) / 2f);

									}
								})), Actions.scaleTo(1f, 1f, 1f, Interpolation.sine)));
								stage.addActor(title);
							}
						}), Actions.delay(1f), Actions.run(new Runnable() {

							@Override
							public void run() {
								// Both calls block until their queued assets are ready, so
								// initialize can fetch textures with get directly.
								game.manager.finishLoading();
								internalManager.finishLoading();
								initialize();

							}
						})

				)

		);
		stage.addAction(Actions.fadeIn(1f));
		logoImage.addAction(logoAni);

		stage.addActor(logoImage);

		// The stage takes input directly so the skip orb can be clicked.
		Gdx.input.setInputProcessor(stage);
	}

	/**
	 * Ends the intro and fades over to the menu.
	 */
	private void startIntro() {
		game.fadeThenEnd(this, "menu");
	}

	@Override
	public void onEnd() {
		super.onEnd();
		stage.clear();
		// Frees the intro textures loaded by this screen's own manager, and the logo.
		internalManager.dispose();
		logo.dispose();

	}

	@Override
	public Stage getStage() {
		return stage;
	}

	@Override
	public void render(float delta) {
		super.render(delta);

		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}

	protected void initialize() {
		game.initialize();
		zombie2 = internalManager.get("data/zombie2.jpg", Texture.class);
		zombie2Img = new Image(zombie2);
		Texture introTexture = internalManager.get("data/intro1.jpg", Texture.class);
		intro1 = new Image(introTexture);
		stage.addActor(zombie2Img);
		zombie2Img.setScale(0.8f, 0.8f);
		// The zombie image grows from 0.8 to 2 over 1s while parked at y 2000; the origin set
		// below makes it scale about its centre.
		zombie2Img.addAction(Actions.scaleTo(2f, 2f, 1f));
		zombie2Img.setY(2000);

		zombie2Img.setOrigin(zombie2Img.getWidth() / 2f, zombie2Img.getHeight() / 2f);
		// A full-stage black image at full alpha, added on top and faded at each page change.
		fader = new Image(game.black);
		fader.setWidth(stage.getWidth());
		fader.setHeight(stage.getHeight());
		Color col = fader.getColor();
		col.a = 1f;
		fader.setColor(col);
		// Eight toggles spaced 0.5, 0.05, 0.35, 0.05, 0.25, 0.1, 0.15 and 0.15s give an uneven
		// flicker; an even count ends with the title shown and the zombie hidden, and 0.5s later,
		// 2.1s in total, showIntro1 runs.
		stage.addAction(Actions.sequence(
				Actions.delay(.5f),
				Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.05f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.35f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.05f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();
					}
				}), Actions.delay(.25f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.1f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();
					}
				}), Actions.delay(.15f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.15f), Actions.run(new Runnable() {

					@Override
					public void run() {
						switchImg();

					}
				}), Actions.delay(.5f), Actions.run(new Runnable() {

					@Override
					public void run() {
						showIntro1();

					}
				})));
	}

	private void switchImg() {
		// A y above 1900 means the zombie is parked at 2000, so it swaps in at 0 and the title is
		// parked; otherwise the title returns to centre.
		if (zombie2Img.getY() > 1900f) {
			title.setY(2000);
			zombie2Img.setY(0f);

		} else {
			title.setY(800f - (title.getHeight() / 2f));
			zombie2Img.setY(2000);

		}
	}

	private void showIntro1() {
		stage.clear();
		stage.getActors().add(intro1);
		skip = new Orb(game, "r", game.btn_no);
		skip.setPosition(800, 0);
		skip.setOnClick(new Runnable() {

			@Override
			public void run() {
				Gdx.app.log("ZombieWars", "Skipping intro");
				// Skipping defers to the game's back handling instead of changing pages here.
				game.onBackPressed();
			}
		});
		LabelStyle fontStyle = new LabelStyle(game.font, new Color(1f, 0f, 0f, 1f));
		Label info = new Label(game.msg.get("intro1"), fontStyle);

		info.setWrap(true);

		info.setWidth(800);
		info.setPosition(80, 800);
		stage.addActor(info);
		stage.addActor(skip);
		// Pans by the stage width minus the image width over 25.5s; an image 1600 wide moves 640
		// left and ends showing its right edge.
		intro1.addAction(Actions.moveBy(stage.getWidth() - intro1.getWidth(), 0, 25.5f));

		stage.addActor(fader);
		fader.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.run(new Runnable() {

			@Override
			public void run() {
				removeFader();
			}
		})));

		// After 10s the next page's image is built; after 25s the fader returns and fades in, and
		// at 25.5s, when the pan ends, showIntro2 runs.
		stage.addAction(Actions.sequence(Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				Texture introTexture = internalManager.get("data/intro2.jpg", Texture.class);
				intro2 = new Image(introTexture);
			}
		}), Actions.delay(15f), Actions.run(new Runnable() {

			@Override
			public void run() {
				addFader();
				fader.addAction(Actions.fadeIn(.5f));
			}
		}), Actions.delay(.5f), Actions.run(new Runnable() {
			@Override
			public void run() {
				showIntro2();
			}
		})));

	}

	private void addFader() {
		stage.addActor(fader);

	}

	private void removeFader() {
		fader.remove();
		// Removing and re-adding the orb makes it the last child, so it is drawn above the page.
		skip.remove();
		stage.addActor(skip);
	}

	private void showIntro2() {
		stage.clear();
		stage.getActors().add(intro2);
		LabelStyle fontStyle = new LabelStyle(game.font, new Color(1f, 0f, 0f, 1f));
		Label info = new Label(game.msg.get("intro2"), fontStyle);

		info.setWrap(true);
		info.setWidth(800);
		info.setPosition(80, 600);
		stage.addActor(info);
		// intro2 first jumps to the far offset, then pans back to its starting place over 20.5s,
		// the opposite direction to intro1 and intro3.
		intro2.moveBy(stage.getWidth() - intro2.getWidth(), 0);
		intro2.addAction(Actions.moveBy(-(stage.getWidth() - intro2.getWidth()), 0, 20.5f));
		stage.addActor(skip);
		stage.addActor(fader);
		fader.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.run(new Runnable() {

			@Override
			public void run() {
				removeFader();

			}
		})));

		// 10s + 10s + 0.5s = 20.5s, so the page changes when the pan finishes.
		stage.addAction(Actions.sequence(Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				Texture introTexture = internalManager.get("data/intro3.jpg", Texture.class);
				intro3 = new Image(introTexture);
			}
		}), Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				addFader();
				fader.addAction(Actions.fadeIn(.5f));
			}
		}), Actions.delay(.5f), Actions.run(new Runnable() {
			@Override
			public void run() {
				showIntro3();
			}
		})));

	}

	private void showIntro3() {
		stage.clear();
		stage.getActors().add(intro3);
		LabelStyle fontStyle = new LabelStyle(game.font, new Color(1f, 0f, 0f, 1f));
		Label info = new Label(game.msg.get("intro3"), fontStyle);

		info.setWrap(true);
		info.setWidth(800);
		info.setPosition(80, 600);
		stage.addActor(info);
		intro3.addAction(Actions.moveBy(stage.getWidth() - intro3.getWidth(), 0, 20.5f));
		stage.addActor(skip);

		stage.addActor(fader);
		fader.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.run(new Runnable() {

			@Override
			public void run() {
				removeFader();

			}
		})));

		stage.addAction(Actions.sequence(Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				Texture introTexture = internalManager.get("data/intro4.jpg", Texture.class);
				intro4 = new Image(introTexture);
			}
		}), Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				addFader();
				fader.addAction(Actions.fadeIn(.5f));
			}
		}), Actions.delay(.5f), Actions.run(new Runnable() {
			@Override
			public void run() {
				showIntro4();
			}
		})));

	}

	private void showIntro4() {
		stage.clear();
		stage.getActors().add(intro4);
		LabelStyle fontStyle = new LabelStyle(game.font, new Color(1f, 0f, 0f, 1f));
		Label info = new Label(game.msg.get("intro4"), fontStyle);
		info.setWrap(true);
		info.setWidth(800);
		info.setPosition(80, 600);
		stage.addActor(info);
		// A fixed move of 700 left and 300 down over 20.5s, unlike the width-based pans of the
		// other pages.
		intro4.addAction(Actions.moveBy(-700, -300, 20.5f));
		stage.addActor(skip);

		stage.addActor(fader);
		fader.addAction(Actions.sequence(Actions.fadeOut(.5f), Actions.run(new Runnable() {

			@Override
			public void run() {
				removeFader();

			}
		})));

		// This last page adds no fader; after 20s startIntro hands over to the game's fade to the
		// menu.
		stage.addAction(Actions.sequence(Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
			}
		}), Actions.delay(10f), Actions.run(new Runnable() {

			@Override
			public void run() {
				startIntro();
			}
		})));

	}

	@Override
	public void dispose() {
		stage.dispose();
		internalManager.dispose();
		super.dispose();
	}

}
