package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BattleScreen extends StagedScreen {
	/** all 3D cards */
	protected CardBatch p1cards,p2cards;

	protected Card3D p1attackCard;
	protected Card3D p2attackCard;

	protected List<Card3D> p1bankCard;
	protected List<Card3D> p2bankCard;

	protected List<Card3D>  p1doneCards;
	protected ArrayList<Card3D>  p2doneCards;
	
	protected List<Card3D>  p1supportCard;
	protected List<Card3D>  p2supportCard;

	protected void p1usedCard(final Card3D d,final Card3D p2) {

	}

	protected int openAction = 0;
	


	/**
	 * Moves the cards picked in the selection from the done pile back into the hand.
	 */
	protected void acceptRevivedCards() {
		// The overlay closes even when nothing was picked.
		closeSelect();

		if (picked3DCards.isEmpty())
			return;

		// play the draw sound
		game.getSoundManager().play(game.sfxdraw);
		// add them all back to hand

		for (Card3D k : picked3DCards) {
			// Removing from the done pile before adding to the hand keeps a card in only one list,
			// so onEnd disposes it once.
			p1doneCards.remove(k);
			k.angle = 180;
			k.environment = environment;
			p1cardHand.add(k);
			// The target slot is computed after the add, so the first card revived into a hand of
			// 5 gets 6 - 4 = 2.
			actions.animatePath(k, p1cardHand.size() - 4, -6f, 1.1f, 0, 1.f);
		}
		// block the UI while the cards animate
		blockUI(2);


	}

	/**
	 * Detaches every selection overlay actor and resets openAction.
	 */
	private void closeSelect() {
		selectGroup.remove();
		modalOverlay.remove();
		yesOrb.remove();
		noOrb.remove();
		overlayLabel.remove();
		openAction = 0;
	}

	/** cards picked in the selection */
	protected LinkedList<Card3D> picked3DCards;
	

	/** groups used for selectGroup actions overlay */
	protected Group selectGroup;

	/** orbs used for selectGroup actions */
	protected final Orb yesOrb, noOrb;
	
	/** modal overlay behind the selection */
	protected Image modalOverlay;
	
	/** label shown on the overlay */
	protected final Label overlayLabel;


	protected ArrayList<Card> p2cardHand;

	protected ArrayList<Card3D> p1cardHand;
	
	/**
	 * Removing from the stage first keeps a disposed effect from being drawn.
	 */
	public void removeEffect(final ParticleEffectActor p) {
		// effects are not reused
		p.remove();
		p.dispose();
	}

	@Override
	public void onEnd() {
		ended = true;
		Gdx.app.log("ZombieWars","Battle finished");
		if (p1attackCard != null) {
			// Each dispose is guarded on its own, so one failing card does not stop the rest or
			// skip super.onEnd().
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

	/** preview image of the chosen card */
	protected Image chosenCardImage;
	/** to be shown card */
	protected Card3D chosenCard;
	
	protected final com.badlogic.gdx.scenes.scene2d.Stage stage;
	
	protected final CardActions actions;

	protected Material p1material;
	protected Material p2material;

	protected final Environment environment;

	protected boolean ended = false;

	protected final ZombieWars game;
	
	/**
	 * Refreshes the preview only when the given card is the one shown and the preview image is on
	 * the stage.
	 */
	public void checkForRefresh(final Card3D battle) {
		// Identity comparison, not equals().
		if (chosenCardImage != null && stage.getActors().contains(chosenCardImage, true)) {
			if (battle == chosenCard) {
				// The new region shares the card's texture, so flipping it vertically changes only
				// this view, not the texture.
				final TextureRegion textureRegion = new TextureRegion(chosenCard.front.getTexture());
				textureRegion.flip(false, true);
				chosenCardImage.setDrawable(new TextureRegionDrawable(textureRegion));
			}
		}
	}
}
