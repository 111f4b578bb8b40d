package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;

import java.util.ArrayList;
import java.util.List;

public class BattleScreen extends StagedScreen {
	protected boolean energyApplied;
	/**
	 * List containing the cards that were used and waiting for animation
	 */
	protected List<Card3D> p1doneCards;
	protected ArrayList<Card3D> p2doneCards;

	/**
	 * Grid of banks for p1 and p2
	 */
	protected List<Card3D> p1bankCard;
	protected List<Card3D> p2bankCard;

	/**
	 * List of p2 support cards
	 */
	protected List<Card3D> p2supportCard;
	/**
	 * List of p1 support cards
	 */
	protected List<Card3D> p1supportCard;
	/**
	 * The p2 attacker card
	 */
	protected Card3D p2attackCard;
	/**
	 * p1 attacker card
	 */
	protected Card3D p1attackCard;
	
	protected ArrayList<Card3D> p1cardHand;
	
	/**
	 * Player 2 hand of card objects.
	 */
	protected ArrayList<Card> p2cardHand;
	
	protected CardBatch p2cards;
	
	protected Vector3 position = new Vector3();
	protected float waitTimer;
	protected final ZombieWars game;
	protected final Stage stage;
	protected final PerspectiveCamera cam;
	
	protected final CardActions actions;
	
	protected boolean shouldApplyP2Energy(){
		float rating = 0.0f;
		Card eneCard = null;
		Card3D useAt = null;
		for(Card p2card : p2cardHand){
			// Card types 20 and 30 are rated the same way, and the best spot over all such hand
			// cards wins.
			if(p2card.tcgeCard.cardType == 20){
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
			}else if(p2card.tcgeCard.cardType == 30){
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
			applyCardEffect(1, eneCard, useAt, new Runnable(){
				public void run() {
					// Elements 0 to 6 each load one counter; any other element loads none but
					// still refreshes the texture and sets energyApplied.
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
			// Clears the input processor, so no input is handled until one is set again.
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
		Card3D d = new Card3D(card, this);
		p2cardHand.remove(card);
		p2cards.remove(card);
		card.dispose();
		return d;
	}
	
	
	/**
	 * Schedules the effect 1.5 s after the hand card starts flying, then removes and disposes the
	 * flying copy one second after that.
	 */
	private float applyCardEffect(final int effectEnergy, final Card card, final Card3D sel, final Runnable r) {
		final Card3D flyingCard = new Card3D(card, BattleScreen.this);
		actions.animate(flyingCard, -0.6f, -1f, 9, 325, 2.0f);
		
		if(ZombieWars.doDebug)Gdx.app.log("ZombieWars", "Old Pos:"+flyingCard.position.x+", "+flyingCard.position.y+flyingCard.position.z);
		p2doneCards.add(flyingCard);
		stage.addAction(Actions.sequence(Actions.delay(1.5f), Actions.run(new Runnable() {
			public void run() {
				//now apply the real effect
				applyCardEffect(effectEnergy, flyingCard, sel, r);
			}
		}),Actions.delay(1), Actions.run(new Runnable() {
			public void run() {
				p2doneCards.remove(flyingCard);
				flyingCard.dispose();
			}
		})));
		return 2.0f;
	}
	protected void applyCardEffect(int effectEnergy, final Card3D source, final Card3D target, final Runnable onResolved){
		// Only energies 1, 2 and 6 fly the source onto the target and end with a flare; 3 and 5
		// send a star to a player; any other value does nothing and onResolved never runs. For 1,
		// 2 and 6 onResolved must not be null, since it is called without a check.
		if(effectEnergy == 1 || effectEnergy == 2 || effectEnergy == 6){
			actions.animateRotScale(source, target.position.x, target.position.y, target.position.z, 45, source.rotation+360, 0.2f, 2);
			// The target position is copied when the effect is scheduled, and held in an array so
			// the inner Runnable can replace it with the projected vector.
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
								// Falls back to removing the flare from the stage's actor array
								// when remove() reports it had no parent.
								if(!flare.remove())stage.getActors().removeValue(flare, true);
							}
						})))));
						stage.addActor(flare);
				}
			})));
		}else if(effectEnergy == 3){
			// A source in p1's hand sends the star to p1's side at x 4; anything else goes to p2's
			// side at x -4.
			if(p1cardHand.contains(source)){
				// Each done card raises the target z by 0.01, so three done cards give z 0.03.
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
		}else if(effectEnergy == 5){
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
	
	
	protected boolean actWithCard(){
		// With fewer than 4 bank cards, deploying to the bank is tried first and waits one second.
		if(p2bankCard.size() < 4){
			//maybe deploy card? if so, return true
			if(player2PickBank())
				{waitTimer =1.0f;return true;}
		}
		//try to deploy the best supporter from the bank
		boolean deployingSupport = false;
		Card3D spender = null;
		float att = 0;
		// Each support attack adds its damage plus 25, times 1.5 when it can be performed: 30
		// damage gives 82.5 when performable, otherwise 55.
		for(Card3D supp : p2bankCard){
			if(supp.tcgeCard.isSupporter() && !supp.cardUsed){
				float dmg = 0;
				for(CardAttack a : supp.tcgeCard.getAttacks()){
					if(a.isSupport())
						dmg += supp.canPerform(a) ? (a.getAttackDmg() + 25)*1.5f : (a.getAttackDmg() + 25);
				}
				if(dmg > att){att = dmg;spender = supp;}
				deployingSupport = true;
			}
		}
		// A supporter is sent only while fewer than 2 support cards are in play.
		if(p2supportCard.size() < 2 && deployingSupport){
			sendToP2Support(spender);
			return true;
		}
		
		Card c = null;
		Card3D tcT = null;

		float rating = 0.0f;
		// One card over the whole hand is used, the one with the highest rating; ties keep the
		// earlier card and a rating of 0 is never used.
		for(Card card : p2cardHand){
			//evolution cards: rate by the attacks they make possible
			if(card.tcgeCard.cardType == 2 || card.tcgeCard.cardType == 3 || card.tcgeCard.cardType == 9)
			{
				// Evolving scores 100 on the attacker, 50 on a supporter and 25 on a bank card
				// when the current energy can perform one of the evolved card's attacks, and 15 to
				// 25 when only the current card's attacks can be performed.
				if(card.tcgeCard.comesFrom == this.p2attackCard.tcgeCard.id){
					int att1 = 0;
					float nrat = 0;
					for(CardAttack at : p2attackCard.tcgeCard.getAttacks()){
						if(p2attackCard.canPerform(at))att1++;
					}
					int att2 = 0;
					for(CardAttack at : card.tcgeCard.getAttacks()){
						if(p2attackCard.canPerform(at))att2++;
					}
					if(att2 > 0){
						nrat = 100;
					}else if(att1 >0){
						nrat = 25;
					}
					if(nrat > rating){
						c = card;tcT = this.p2attackCard;
						rating = nrat;
					}
				}
				for(Card3D sel : p2supportCard)
				{
					if(card.tcgeCard.comesFrom == sel.tcgeCard.id){
						int att1 = 0;
						float nrat = 0;
						for(CardAttack at : sel.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att1++;
						}
						int att2 = 0;
						for(CardAttack at : card.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att2++;
						}
						if(att2 > 0){
							nrat = 50;
						}else if(att1 >0){
							nrat = 15;
						}
						if(nrat > rating){
							c = card;tcT = sel;
							rating = nrat;
						}
					}
				}
				for(Card3D sel : p2bankCard)
				{
					if(card.tcgeCard.comesFrom == sel.tcgeCard.id){
						int att1 = 0;
						float nrat = 0;
						for(CardAttack at : sel.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att1++;
						}
						int att2 = 0;
						for(CardAttack at : card.tcgeCard.getAttacks()){
							if(sel.canPerform(at))att2++;
						}
						if(att2 > 0){
							nrat = 25;
						}else if(att1 >0)nrat = 15;
						if(nrat > rating){
							c = card;tcT = sel;
							rating = nrat;
						}
					}
				}
			}else if(card.tcgeCard.cardType == 40 || card.tcgeCard.cardType == 50 || card.tcgeCard.cardType == 70){
				if(card.tcgeCard.cardSubType == 56){
					//not rated yet
					Card3D target3d = p2attackCard; 
					Card3D blood3d = null;
					if(p2attackCard != null && p2attackCard.damage > 5)blood3d = target3d;
					target3d = p1attackCard; 
					if(p1attackCard != null && p1attackCard.damage > 5)blood3d = target3d;
				}else if(card.tcgeCard.cardSubType == 42){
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
						tcT = targ;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == 51){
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
						tcT = targ;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == 55){
					if(p2bankCard.size() < 7){
						int heroCards = 0;
						int energyCards = 0;
						for(Card p2cards : p2cardHand){
							if(p2cards.tcgeCard.cardType == 20)energyCards++;
							else if(isHero(p2cards.tcgeCard))heroCards++;
						}
						float rat = 50;
						// A hand with a hero and energy, before any energy was applied, scores 25
						// - 15 = 10.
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
				}else if(card.tcgeCard.cardType == 70){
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
						// Bank cards are compared at half their percentage, then stored scaled by
						// hp/100 + 1: 40 damage on 100 hp is compared as 20 and stored as 40.
						if((((float)c1.damage/c1.tcgeCard.hp)*50.0f) > cr){
							cr = (((float)c1.damage/c1.tcgeCard.hp)*50.0f)*(c1.tcgeCard.hp/100.0f+1); 
							bestTar = c1;
						}
					}
					if(cr > rating)
					{
						rating = cr;
						tcT = bestTar;
						c = card;
						
					}
				}else if(card.tcgeCard.cardSubType == 54){
					float rat = 0;
					if(p2cardHand.size() < 6){
						rat = 300;
					}else rat = 0;
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}else if(card.tcgeCard.cardSubType == 43){
					float rat = 100;
					int energyCards = 0;
					for(Card p2cards : p2cardHand){if(p2cards.tcgeCard.cardType == 20)energyCards++;}
					// Fewer than 5 cards scores 300, 5 cards with under 3 energy scores 100;
					// otherwise 50 only with under 7 cards and under 2 energy, else 0.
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
				}else if(card.tcgeCard.cardSubType == 52){
					float rat = 100;
					// Integer division: 3 bank cards give 33, an empty bank 100.
					if(p2bankCard.size() > 0) rat = 100/p2bankCard.size();
					if(rat > rating){
						c = card;
						rating = rat;
					}
				}else if(card.tcgeCard.cardSubType == 53){
					float rat = 100;
					// Up to 2 bank cards keep 100; 4 give 25.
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
			// tcT stays null for cards that were not rated against a target.
			p2useCard(c, tcT);
			return true;
		}
		return false;
	}

}
