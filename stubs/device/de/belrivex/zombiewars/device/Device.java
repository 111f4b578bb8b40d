/*
 * The device stand-in: the phone the game runs on, with Robolectric as its Android. It starts
 * AndroidLauncher as the launcher intent would, with the stand-in GPU (Gpu, ShadowAndroidGraphics)
 * on a 960 x 1600 portrait screen, drives the frames that a GL thread would draw, idles the main
 * looper with them (Volley replies, runOnUiThread, delayed posts), and takes its user's commands:
 * tap X Y, drag X1 Y1 X2 Y2, press TEXT, type FIELD TEXT, back, wait SECONDS, push JSON, show,
 * restart, quit.
 */
package de.belrivex.zombiewars.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import de.belrivex.zombiewars.AndroidLauncher;
import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.ZombieWarsApplication;
import de.belrivex.zombiewars.gcm.MyFirebaseMessagingService;
import de.belrivex.zombiewars.screens.BattleScreen;
import de.belrivex.zombiewars.screens.StagedScreen;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.server.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class Device {
	public static final int WIDTH = 960;
	public static final int HEIGHT = 1600;
	/** Every frame is 50 ms of the game's and the looper's time. */
	private static final long FRAME_MS = 50;

	public AndroidLauncher launcher;
	private ActivityController<AndroidLauncher> controller;
	private AndroidGraphics graphics;
	private final GL10 gl10 = Gpu.gl10();
	private int toastsSeen;

	private Device() throws Exception {
		open();
	}

	/** Starts the app as the launcher icon does. */
	private void open() throws Exception {
		ShadowLog.stream = System.out;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		controller = Robolectric.buildActivity(AndroidLauncher.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		launcher = controller.get();
		graphics = (AndroidGraphics) launcher.getGraphics();
		GL20 gl = Gpu.gl20();
		graphics.setGL20(gl);
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		graphics.onSurfaceChanged(gl10, WIDTH, HEIGHT);
		// The phone's push service hands this install's token to the app's messaging service.
		messaging().onNewToken(FirebaseMessaging.getInstance().getToken());
		settle();
	}

	/**
	 * Where ZombieWarsApplication.ENDPOINT's setting is not given, starts a server stand-in in this
	 * JVM and points the setting at it. Must run before the application class loads.
	 */
	public static void server() throws Exception {
		if (System.getProperty("zombiewars.endpoint") == null) {
			gameServer = GameServer.start(0);
			System.setProperty("zombiewars.endpoint", gameServer.endpoint());
		}
	}

	/** The server stand-in that server() started, if it did. */
	public static GameServer gameServer;

	/** Starts the game as the launcher icon would. */
	public static Device start() throws Exception {
		return new Device();
	}

	/** Closes the app as the phone does (unless the back key closed it already), then starts it again; its files stay. */
	public void restart() throws Exception {
		close();
		open();
	}

	/** The phone closes the app; one that the back key closed is done (its GL thread, which the phone would still run, is not here). */
	private void close() {
		if (!launcher.isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	public ZombieWars game() {
		return launcher.getGame();
	}

	public StagedScreen screen() {
		return (StagedScreen) game().getScreen();
	}

	/**
	 * One frame: the game draws, then the main looper runs what is due in those 50 ms. The game's
	 * clock is the looper's (Robolectric's), so each frame is 50 ms long for it too.
	 */
	public void frame() throws Exception {
		graphics.onDrawFrame(gl10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		settle();
	}

	/** Runs the started services and waits (at most 5 s) until no request is open. */
	private void settle() throws Exception {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
					.create().startCommand(0, 1);
		}
		long end = System.currentTimeMillis() + 5000;
		// This waits on the wall clock, up to 5 s, while idle() runs only what is due and leaves
		// the looper's clock where it is; on a phone both clocks run together.
		while (!ZombieWarsApplication.getInstance().getRequestQueue().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public void waitSeconds(float seconds) throws Exception {
		for (int i = 0; i < seconds * 1000 / FRAME_MS; i++) {
			frame();
		}
	}

	/**
	 * A tap through the libGDX view, as the touch panel sends it: down, a frame, up, a frame.
	 * While a dialog is open it covers the game, which gets no touch; false then.
	 */
	public boolean tap(float x, float y) throws Exception {
		if (dialog() != null) {
			return false;
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
		frame();
		return true;
	}

	/** A swipe through the libGDX view: down, ten moves, up, a frame after each. False while a dialog covers the game. */
	public boolean drag(float x1, float y1, float x2, float y2) throws Exception {
		if (dialog() != null) {
			return false;
		}
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame();
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frame();
		return true;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// The event goes straight to the game's view, so a window on top never sees it; that is
		// why tap and drag check for a dialog first.
		graphics.getView().dispatchTouchEvent(event);
		event.recycle();
	}

	public void back() throws Exception {
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			launcher.onBackPressed();
		}
		frame();
	}

	/** Presses the button with this text in the open dialog; false when there is none. */
	public boolean press(String text) throws Exception {
		for (View v : views()) {
			if (v.hasOnClickListeners() && text.equalsIgnoreCase(label(v)) && v.isShown()) {
				v.performClick();
				frame();
				return true;
			}
		}
		return false;
	}

	/** Types into the open dialog's field with this id name; false when there is none. */
	public boolean type(String field, String text) {
		for (View v : views()) {
			if (v instanceof EditText && field.equals(idName(v))) {
				((EditText) v).setText(text);
				return true;
			}
		}
		return false;
	}

	/** Delivers a push message to the app's messaging service, as the phone's push service would. */
	public void push(String json) throws Exception {
		messaging().onMessageReceived(new RemoteMessage(json, Collections.<String, String>emptyMap()));
		frame();
	}

	private MyFirebaseMessagingService messaging() {
		return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
	}

	/** The dialog on top: the last shown that still shows, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog) && ours(shown.get(i))) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Whether the dialog belongs to this device's activity, not to one started before it. */
	private boolean ours(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context == launcher;
	}

	private List<View> views() {
		List<View> views = new ArrayList<View>();
		Dialog dialog = dialog();
		if (dialog != null) {
			collect(dialog.getWindow().getDecorView(), views);
		}
		return views;
	}

	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	private static boolean clickableParent(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
			if (((View) p).hasOnClickListeners()) {
				return true;
			}
		}
		return false;
	}

	/** The texts in a view and the views inside it. */
	private static List<String> texts(View v) {
		List<View> inside = new ArrayList<View>();
		collect(v, inside);
		List<String> texts = new ArrayList<String>();
		for (View child : inside) {
			if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
				texts.add(((TextView) child).getText().toString());
			}
		}
		return texts;
	}

	/** A view's text: its own, or the first of the texts inside it, or else its place in its list (#1, #2, ...). */
	private static String label(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		List<String> texts = texts(v);
		if (!texts.isEmpty()) {
			return texts.get(0);
		}
		return v.getParent() instanceof ViewGroup ? "#" + (((ViewGroup) v.getParent()).indexOfChild(v) + 1) : "";
	}

	private static String idName(View v) {
		try {
			return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** What the screen shows: the screen, its texts and tappable things, the dialog, new toasts. */
	public String show() {
		StringBuilder out = new StringBuilder();
		if (launcher.isFinishing()) {
			return out.append("the app is closed\n").toString();
		}
		out.append("screen ").append(screen() == null ? "none" : screen().getClass().getSimpleName()).append('\n');
		if (screen() != null) {
			describe(screen().getStage(), screen().getStage().getRoot(), out);
		}
		if (screen() instanceof BattleScreen) {
			describeCards(out);
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog\n");
			for (View v : views()) {
				if (!v.isShown()) {
					continue;
				}
				if (v.hasOnClickListeners()) {
					// The row's label, then the other texts inside it.
					List<String> texts = texts(v);
					out.append("  button \"").append(label(v)).append('"');
					for (String text : texts.subList(Math.min(1, texts.size()), texts.size())) {
						out.append(" \"").append(text).append('"');
					}
					out.append('\n');
				} else if (v instanceof EditText) {
					out.append("  field ").append(idName(v)).append(" \"").append(((EditText) v).getText()).append("\"\n");
				} else if (v instanceof TextView && ((TextView) v).getText().length() > 0 && !clickableParent(v)) {
					out.append("  text \"").append(((TextView) v).getText()).append("\"\n");
				}
			}
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			out.append("toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		}
		return out.toString();
	}

	private void describe(Stage stage, Actor actor, StringBuilder out) {
		if (!actor.isVisible()) {
			return;
		}
		Vector2 at = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		at = stage.stageToScreenCoordinates(at);
		String place = " at " + Math.round(at.x) + " " + Math.round(at.y);
		boolean onScreen = at.x >= 0 && at.x <= WIDTH && at.y >= 0 && at.y <= HEIGHT;
		if (!onScreen) {
			// off the screen (a list scrolled away): not shown, but its children may be
		} else if (actor instanceof Slider) {
			Vector2 end = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight() / 2)));
			Vector2 start = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(0, actor.getHeight() / 2)));
			out.append("  slider ").append(((Slider) actor).getValue()).append(" from ").append(Math.round(start.x)).append(" to ")
					.append(Math.round(end.x)).append(" at ").append(Math.round(start.y)).append('\n');
		} else if (actor.isTouchable() && hasClick(actor)) {
			out.append("  tap ").append(name(actor)).append(place).append('\n');
		} else if (actor instanceof Label) {
			out.append("  text \"").append(((Label) actor).getText()).append('"').append(place).append('\n');
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				describe(stage, child, out);
			}
		}
	}

	/** The battle's cards that a tap can pick: where they lie, their names and their place. */
	private void describeCards(StringBuilder out) {
		String[] places = { "p1cardHand", "p1attackCard", "p1supportCard", "p1bankCard", "p2attackCard", "p2supportCard", "p2bankCard" };
		try {
			Camera cam = (Camera) field("cam").get(screen());
			for (String place : places) {
				Object value = field(place).get(screen());
				for (Object card : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
					if (card != null) {
						Card3D c = (Card3D) card;
						Vector3 at = cam.project(c.worldTransform.getTranslation(new Vector3()));
						out.append("  tap card \"").append(c.tcgeCard.getName("en")).append("\" (").append(place).append(") at ")
								.append(Math.round(at.x)).append(' ').append(Math.round(HEIGHT - at.y)).append('\n');
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = BattleScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static boolean hasClick(Actor actor) {
		for (Object listener : actor.getListeners()) {
			if (listener instanceof ClickListener) {
				return true;
			}
		}
		return false;
	}

	private String name(Actor actor) {
		if (actor instanceof Label) {
			return "\"" + ((Label) actor).getText() + "\"";
		}
		if (actor instanceof Group) {
			for (Actor child : ((Group) actor).getChildren()) {
				if (child instanceof Label) {
					return "\"" + ((Label) child).getText() + "\"";
				}
			}
			for (int i = ((Group) actor).getChildren().size - 1; i >= 0; i--) {
				if (((Group) actor).getChildren().get(i) instanceof Image) {
					return name(((Group) actor).getChildren().get(i));
				}
			}
		}
		if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable) {
			Texture texture = ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture();
			String file = game().manager.getAssetFileName(texture);
			return file == null ? "image" : file;
		}
		return actor.getClass().getSimpleName();
	}

	/** Runs one command line; returns false for quit. */
	public boolean command(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
			case "tap":
				if (!tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]))) System.out.println("a dialog covers the game");
				break;
			case "drag":
				String[] at = line.trim().split("\\s+");
				if (!drag(Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]), Float.parseFloat(at[4]))) System.out.println("a dialog covers the game");
				break;
			case "press":
				if (!press(line.trim().substring(6))) System.out.println("no such button");
				break;
			case "type":
				if (!type(words[1], words.length > 2 ? words[2] : "")) System.out.println("no such field");
				break;
			case "back":
				back();
				break;
			case "wait":
				waitSeconds(Float.parseFloat(words[1]));
				break;
			case "push":
				push(line.trim().substring(5));
				break;
			case "show":
			case "":
				break;
			case "restart":
				restart();
				break;
			case "quit":
				close();
				return false;
			default:
				System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, press TEXT, type FIELD TEXT, back, wait SECONDS, push JSON, show, restart, quit");
		}
		System.out.print(show());
		return true;
	}
}
