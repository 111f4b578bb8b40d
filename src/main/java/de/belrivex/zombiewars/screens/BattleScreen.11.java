package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;
import de.belrivex.zombiewars.util.BackListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Battle screen holding both players' cards. A state of 1210 or more marks a finished battle;
 * win() and loose() set it and do nothing once it is reached.
 */
public class BattleScreen extends StagedScreen {
	protected final ZombieWars game;
	protected final Stage stage;
	protected final PerspectiveCamera cam;
	protected final Environment environment;
	protected final CardActions actions;
	protected Image modalOverlay;
	protected final Label overlayLabel;
	protected final Orb noOrb;
	protected final Orb yesOrb;

	// Returns the card on the table or in the hand that lies closest to the pick ray.
	public Card3D getObject(int screenX, int screenY) {
		// A card is a hit when its center lies in front of the ray origin and within 1 unit of the
		// ray (radiusSqr is 1). Among hits, the one nearest the ray is returned.
		Ray ray = cam.getPickRay(screenX, screenY);
		Vector3 camPos = new Vector3(cam.position);
		Vector3 pos = new Vector3();
		float radiusSqr = 1;

		Card3D found = null;
		// -1 means nothing has been hit yet; real squared distances are never negative.
		float dist2 = -1;
		for (int i = 0; i < p1cardHand.size(); i++) {
			Card3D miObj = p1cardHand.get(i);
			miObj.worldTransform.getTranslation(pos);
			// This is the distance along the ray to the point nearest the card center, which works
			// as a length because the pick ray direction is normalized. A negative value means the
			// card is behind the origin.
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst < 0)
				continue;
			// Squared distance from the card center to that nearest point, compared with radiusSqr
			// without taking a square root.
			float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
					ray.origin.z + ray.direction.z * dst);
			if (dst2 > radiusSqr)
				continue;
			// Only a strictly larger distance is skipped, so on a tie the card checked later wins.
			// The order of the groups below therefore decides ties.
			if (dist2 >= 0 && dst2 > dist2)
				continue;
			found = miObj;
			dist2 = dst2;

		}
		for (int i = 0; i < p1bankCard.size(); i++) {
			Card3D miObj = p1bankCard.get(i);
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst < 0)
				continue;
			float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
					ray.origin.z + ray.direction.z * dst);
			if (dst2 > radiusSqr)
				continue;
			if (dist2 >= 0 && dst2 > dist2)
				continue;
			found = miObj;
			dist2 = dst2;

		}
		for (int i = 0; i < p1supportCard.size(); i++) {
			Card3D miObj = p1supportCard.get(i);
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst < 0)
				continue;
			float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
					ray.origin.z + ray.direction.z * dst);
			if (dst2 > radiusSqr)
				continue;
			if (dist2 >= 0 && dst2 > dist2)
				continue;
			found = miObj;
			dist2 = dst2;

		}

		Card3D miObj = p1attackCard;
		if (miObj != null) {
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst >= 0) {
				float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
						ray.origin.z + ray.direction.z * dst);
				// Same test as in the loops, written as a condition to accept rather than to skip.
				if (dst2 <= radiusSqr && (!(dist2 >= 0) || !(dst2 > dist2))) {
					found = miObj;
					dist2 = dst2;
				}
			}
		}
		miObj = p2attackCard;
		if (miObj != null) {
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst >= 0) {
				float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
						ray.origin.z + ray.direction.z * dst);
				if (dst2 <= radiusSqr && (!(dist2 >= 0) || !(dst2 > dist2))) {
					found = miObj;
					dist2 = dst2;
				}
			}
		}
		for (int i = 0; i < p2supportCard.size(); i++) {
			miObj = p2supportCard.get(i);
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst < 0)
				continue;
			float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
					ray.origin.z + ray.direction.z * dst);
			if (dst2 > radiusSqr)
				continue;
			if (dist2 >= 0 && dst2 > dist2)
				continue;
			found = miObj;
			dist2 = dst2;

		}
		for (int i = 0; i < p2bankCard.size(); i++) {
			miObj = p2bankCard.get(i);
			miObj.worldTransform.getTranslation(pos);
			float dst = ray.direction.dot(pos.x - ray.origin.x, pos.y - ray.origin.y, pos.z - ray.origin.z);
			if (dst < 0)
				continue;
			float dst2 = pos.dst2(ray.origin.x + ray.direction.x * dst, ray.origin.y + ray.direction.y * dst,
					ray.origin.z + ray.direction.z * dst);
			if (dst2 > radiusSqr)
				continue;
			if (dist2 >= 0 && dst2 > dist2)
				continue;
			found = miObj;
			dist2 = dst2;

		}
		return found;
	}

	@Override
	public boolean onBackPressed() {
		// An open card view is closed first, then the pick overlay, then the listeners, and only
		// then does the screen leave to the menu. The method always returns true.
		if (cardOpen) {
			hideCardView();
			return true;
		}
		if (stage.getActors().contains(selectGroup, true)) {
			closeSelect();
			return true;
		}

		// Iterates over a copy so a listener can remove itself from backListeners while it is
		// being called.
		for (BackListener listener : new LinkedList<BackListener>(backListeners)) {
			if (listener.onBackPressed())
				return true;
		}
		game.battle2menu();
		return true;
	}

	/**
	 * Moves the card with the given id to newPosition, counted after removal. Example: [A, B, C]
	 * with C's id and 0 gives [C, A, B]. If no card has the id, position equals the list size and
	 * remove throws IndexOutOfBoundsException.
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
		list.add(newPosition, list.remove(position));
	}

	protected CardBatch p1cards;
	protected CardBatch p2cards;
	protected ArrayList<Card> p1cardList;
	protected ArrayList<Card3D> p1cardHand;
	protected List<Card3D> p2bankCard;
	protected List<Card3D> p2supportCard;
	protected List<Card3D> p1bankCard;
	protected List<Card3D> p1supportCard;
	public BattleRewards rewards;
	protected List<Card3D> p1doneCards;
	protected ArrayList<Card> p2cardHand;
	protected ArrayList<Card> p2cardList;
	protected float waitTimer;
	protected Card3D chosenCard;
	protected int pickCardType;
	protected int pickCardSubType;
	protected int pickCardNumber;
	protected boolean cardOpen = false;
	protected int openAction = 0;
	protected Group selectGroup;

	protected CampaignPart campaignPart;
	protected int state;
	protected Map<Integer, Integer> dealtDamage = new HashMap<Integer, Integer>();
	protected Map<Integer, Integer> killedEnemies = new HashMap<Integer, Integer>();
	protected Map<Integer, Integer> upgraded = new HashMap<Integer, Integer>();
	protected boolean win = false;
	protected boolean pvp = false;

	protected void win() {
		// Only the first of win() or loose() reports a result; later calls return at once.
		if (state >= 1210) {
			return;
		}
		state = 1210;
		waitTimer = 1;
		win = true;
		rewards = null;
		if (!pvp) {
			game.getCallback().winCampaign(campaignPart, game.getActiveHero(), killedEnemies, upgraded, dealtDamage);
		} else {
			game.getCallback().winPvp(game.getPvpOpponent(), game.getActiveHero(), killedEnemies, upgraded, dealtDamage);
		}
	}

	private void loose() {
		if (state >= 1210) {
			return;
		}
		state = 1210;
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

	// Lets the opponent draw the best rated cards from the first max cards of its deck.
	private void p2pickCard(int pickCardType, int pickCardSubType, int max, int cardCount) {
		// Each round picks at most one card. A round where no card rates above 0 draws nothing, so
		// fewer than cardCount cards may be drawn.
		for (int i = 0; i < cardCount; i++) {
			Card next = null;
			float evaluation = 0;
			// The second condition is the same as j < size, so a max larger than the deck is fine.
			for (int j = 0; j < max && p2cardList.size() - j - 1 >= 0; j++) {
				Card card = p2cardList.get(j);
				float eval = 0;
				// Type 0 accepts any type, -1 accepts types 1 to 9, and any other value needs an
				// exact match. Subtype 0 accepts any subtype.
				if ((pickCardType == 0 || card.tcgeCard.cardType == pickCardType
						|| (pickCardType == -1 && 1 <= card.tcgeCard.cardType && card.tcgeCard.cardType <= 9))
						&& (pickCardSubType == 0 || card.tcgeCard.cardSubType == pickCardSubType)) {
					if (card.tcgeCard.cardType <= 9) {
						eval = ratingForStart(card.tcgeCard);
					}
					// This is also true for 0 and -1. The multipliers compound: a card rated 10
					// whose comesFrom matches a support card and the attack card scores 10 × 1.4 ×
					// 1.5 = 21, while one with no match scores 5.
					if (pickCardType <= 9) {
						boolean hasHelp = false;
						for (Card3D cardOnTable : p2bankCard) {
							if (cardOnTable.tcgeCard.id == card.tcgeCard.comesFrom) {
								eval *= 1.3f;
								hasHelp = true;
							}
						}
						for (Card3D cardOnTable : p2supportCard) {
							if (cardOnTable.tcgeCard.id == card.tcgeCard.comesFrom) {
								eval *= 1.4f;
								hasHelp = true;
							}
						}
						// p2attackCard must not be null here or in the energy rating below.
						if (p2attackCard.tcgeCard.id == card.tcgeCard.comesFrom) {
							eval *= 1.5f;
							hasHelp = true;
						}
						if (!hasHelp) {
							eval = eval / 2;
						}
					}
					// Energy cards earn a bonus for each table card of the same element that has
					// under 2 energy, and a larger one when it has under 1. Element 0 matches any
					// card, but only in the under-1 case. Bonuses grow from bank to support to
					// attack.
					if (card.tcgeCard.cardType == 20
							&& (pickCardType == 0 || pickCardType == 20)) {
						for (Card3D cardOnTable : p2bankCard) {
							if (cardOnTable.getTotalEnergy() < 1 && (card.tcgeCard.element == cardOnTable.tcgeCard.element
									|| card.tcgeCard.element == 0)) {
								eval += 10;
							} else if (cardOnTable.getTotalEnergy() < 2
									&& card.tcgeCard.element == cardOnTable.tcgeCard.element) {
								eval += 5;
							}
						}
						for (Card3D cardOnTable : p2supportCard) {
							if (cardOnTable.getTotalEnergy() < 1 && (card.tcgeCard.element == cardOnTable.tcgeCard.element
									|| card.tcgeCard.element == 0)) {
								eval += 15;
							} else if (cardOnTable.getTotalEnergy() < 2
									&& card.tcgeCard.element == cardOnTable.tcgeCard.element) {
								eval += 7;
							}
						}
						Card3D cardOnTable = p2attackCard;
						if (cardOnTable.getTotalEnergy() < 1 && (card.tcgeCard.element == cardOnTable.tcgeCard.element
								|| card.tcgeCard.element == 0)) {
							eval += 20;
						} else if (cardOnTable.getTotalEnergy() < 2
								&& card.tcgeCard.element == cardOnTable.tcgeCard.element) {
							eval += 10;
						}
					}
				}
				// The comparison is strictly greater, so the first of equally rated cards is kept
				// and cards rated 0 are never picked.
				if (eval > evaluation) {
					evaluation = eval;
					next = card;
				}
			}
			if (next != null) {
				if (ZombieWars.doDebug) {
					Gdx.app.log("ZombieWars", "Picked " + next.tcgeCard.getName("en"));
				}
				p2cardList.remove(next);
				p2cardHand.add(next);
			}
		}
		orderP2HandCards();
	}

	protected void orderP2HandCards() {
		for (int i = 0; i < p2cardHand.size(); i++) {
			// Keeps hand and deck disjoint, and adds each hand card to the batch only once.
			p2cardList.remove(p2cardHand.get(i));
			if (!p2cards.contains(p2cardHand.get(i))) {
				p2cards.add(p2cardHand.get(i));
			}
			// i - 3 spreads the hand around the fourth card, which sits at 0.
			actions.animate(p2cardHand.get(i), i - 3, 7f, 1.1f, 0f, 1f);
			if (ZombieWars.doDebug) {
				Gdx.app.log("ZombieWars", "Card " + (i + 1) + ": " + p2cardHand.get(i).tcgeCard.getName("en"));
			}
		}
	}

	/**
	 * Shows up to max cards of the done pile, newest first, and lets the player move up to
	 * cardNumber matching cards into the lower row. openAction 1012 marks this source; the deck
	 * pick uses 1011.
	 */
	public void openDoneForPick(int cardType, int cardSubType, int max, int cardNumber) {
		orderP1Handcards();
		openAction = 1012;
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
				// Cards that fail the filter are shown but get no listener, so they cannot be
				// picked.
				if ((cardType == 0 || act.tcgeCard.cardType == cardType
						|| (cardType == -1 && 1 <= act.tcgeCard.cardType && act.tcgeCard.cardType <= 9))
						&& (cardSubType == 0 || act.tcgeCard.cardSubType == cardSubType)) {
					img.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							// Adding img to selectedCards takes it out of this cell, so a later
							// click finds the cell empty and puts the image back. shrink then
							// closes the gap this leaves in selectedCards.
							if (cell.getActor() == img) {
								if (picked3DCards.size() < pickCardNumber) {
									picked3DCards.add(act);
									selectedCards.add(img).height(400).width(300).pad(20);
								}
							} else {
								cell.setActor(img);
								picked3DCards.remove(act);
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
		// Added in this order so the orbs and label are drawn above the overlay and the cards, and
		// get touches first.
		modalOverlay.setHeight(stage.getHeight());
		stage.addActor(modalOverlay);
		stage.addActor(selectGroup);
		// chosenCard must be set before this is called.
		if (chosenCard.tcgeCard.cardSubType == 43) {
			overlayLabel.setText(game.msg.get("pick2Energy"));
		} else if (chosenCard.tcgeCard.cardSubType == 53) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == 52) {
			overlayLabel.setText(game.msg.get("pickBasicTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == 41) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else {
			overlayLabel.setText(game.msg.get("findCard"));
		}
		stage.addActor(yesOrb);
		stage.addActor(overlayLabel);
		stage.addActor(noOrb);
	}

	/**
	 * Works like openDoneForPick, but offers the first max cards of the deck in deck order and
	 * plays sounds on each move.
	 */
	public void openDeckForPick(int cardType, int cardSubType, int max, int cardNumber) {
		orderP1Handcards();
		openAction = 1011;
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
		if (chosenCard.tcgeCard.cardSubType == 43) {
			overlayLabel.setText(game.msg.get("pick2Energy"));
		} else if (chosenCard.tcgeCard.cardSubType == 53) {
			overlayLabel.setText(game.msg.get("pickTroop"));
		} else if (chosenCard.tcgeCard.cardSubType == 52) {
			overlayLabel.setText(game.msg.get("pickBasicTroop"));
		} else {
			overlayLabel.setText(game.msg.get("findCard"));
		}
		stage.addActor(yesOrb);
		stage.addActor(overlayLabel);
		stage.addActor(noOrb);

	}

	protected LinkedList<Card3D> picked3DCards;
	protected LinkedList<Card3D> avail3DCards;
	protected LinkedList<Card> availCards;
	protected LinkedList<Card> pickedCards;
	protected Card3D p1attackCard;
	protected Card3D p2attackCard;

	// Rebuilds the table so that cells whose actor was taken away leave no gaps.
	private void shrink(Table selected) {
		List<Actor> lst = new LinkedList<Actor>();
		for (Cell cell : selected.getCells()) {
			if (cell.getActor() != null) {
				lst.add(cell.getActor());
			}
		}
		selected.clearChildren();
		for (Actor act : lst) {
			selected.add(act).pad(20f);
		}
	}

	protected void acceptPickedCards() {
		// The overlay is closed before the empty check, so cancelling with no pick still closes
		// it.
		closeSelect();
		if (pickedCards.isEmpty()) {
			return;
		}
		game.getSoundManager().play(game.sfxdraw);

		for (Card act : pickedCards) {

			// The card leaves both the deck list and the deck batch before its 3D copy joins the
			// hand.
			p1cardList.remove(act);
			p1cards.remove(act);
			Card3D magicCard = new Card3D(act, this);
			magicCard.angle = 180;
			magicCard.environment = environment;
			p1cardHand.add(magicCard);
			// Uses the index of the card just added, minus 4, as its target slot.
			actions.animatePath(magicCard, p1cardHand.size() - 4, -6f, 1.1f, 0f, 1f);
		}

		// Shuffles once, after all picked cards have left the deck.
		shuffleP1();
		blockUI(2);
	}

}
