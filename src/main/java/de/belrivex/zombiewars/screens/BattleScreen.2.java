package de.belrivex.zombiewars.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.Orb;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.EffectHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BattleScreen extends StagedScreen {

	/**
	 * Counts upgrade cards played per element of the upgraded card. A missing key means none have
	 * been played yet.
	 */
	protected Map<Integer, Integer> upgraded = new HashMap<Integer, Integer>();

    protected final ZombieWars game;
    protected final Stage stage;

    /**
     * Lays out player one's bank as one row at y = -3.25 with 1.2 spacing centred on x = 0. With
     * four cards the slots are x = -1.8, -0.6, 0.6 and 1.8. Cards still at or below y = -4 are
     * moved with animatePath, and cards already near the row with animate.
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

    /** card view **/
    protected Image modalOverlay;
	protected final Label overlayLabel;
	protected final Orb noOrb;
	protected final Orb yesOrb;
	
	/**
	 * Moves a card from the hand into player one's bank, closes the card view and marks the card
	 * as used. The bank is re-laid out last so the new card gets its slot.
	 */
	protected void sendToBank(Card3D card) {
		game.getSoundManager().play(game.sfxtobank);
		
		// Keeps taps away while the card flies to the bank.
		blockUI(1.0f);
		
		p1cardHand.remove(card);
		p1bankCard.add(card);
		
		modalOverlay.remove();
		chosenCardImage.remove();
		overlayLabel.remove();
        noOrb.remove();
        yesOrb.remove();
		
		cardOpen = false;
		card.cardUsed = true;
		orderP1Bank();
	}
	
	/**
	 * Mirror of the player one layout for player two's bank, using the row at y = 3.0. Cards above
	 * y = 3.5 take animatePath.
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
	
	private void sendToP2Bank(Card3D card) {
		game.getSoundManager().play(game.sfxtobank);
		
		card.cardUsed = true;
		p2bankCard.add(card);
		
		orderP2Bank();

		card.cardUsed = true;
	}
		
	/**
	 * Makes the card player one's attack card. It is first removed from hand, bank and support, so
	 * it sits in exactly one place.
	 */
	protected void chooseP1Attack(final Card3D p1) {
		// State 4 only advances to 5 here, with a one second wait; every other state is left as it
		// is.
		if(state == 4) {
			state = 5;
			waitTimer = 1.0f;
		}
		
		actions.animatePath(p1, 0.0f, -1.0f, 1.01f, 
			0.0f, 2.0f);
		blockUI(1.0f);
		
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
	
	protected int state;
	protected float waitTimer;
	
    protected final PerspectiveCamera cam;
	protected final InputMultiplexer inputMultiplexer;
	
	/** position **/
    protected Vector3 position = new Vector3();
    protected Vector3 oldPosition;
    
    /** card image **/
    protected Image chosenCardImage;

	protected Card3D openedCard;
	protected boolean cardOpen = false;
	protected int openAction = 0;
	
	protected Card3D chosenCard;
	protected CardAttack chosenAttack;
	protected boolean energyApplied;
	
	protected int tutorialStep;
	protected boolean isTutorial;
	
	protected Card3D p1attackCard;
	protected Card3D p2attackCard;

	protected ArrayList<Card3D> p1cardHand;
	protected List<Card3D> p1bankCard;
	protected List<Card3D> p1supportCard;

	protected List<Card3D> p2bankCard;
	protected List<Card3D> p2supportCard;

	Array<ParticleEffectActor> effects = new Array<>();

	protected final CardActions actions;

	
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
	 * When no card view is open, the tapped card becomes chosenCard and its view opens. When a
	 * view is open, the tap is read as the target for the opened card and never opens another
	 * view.
	 */
	protected void choseCard(final Card3D selected) {
		
		if(this.cardOpen) {
			// In the tutorial, a target tap is only accepted at steps 4, 5, 8, 10, 11, 13, 14, 16,
			// 17, 18 and 20. At any other step the player is told to follow the tutorial.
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
			
			// Own side means player one's attack card, support cards or bank.
			boolean isCardOnYourSide = p1attackCard == selected || p1supportCard.contains(selected) || 
					p1bankCard.contains(selected);
			// Card type 20 loads energy onto an own hero, and only once per energyApplied reset.
			if(chosenCard.tcgeCard.cardType == 20 && isHero(selected.tcgeCard) && 
					!energyApplied && isCardOnYourSide) {
				/** energy card **/
				
				if(isTutorial) {
					if(tutorialStep == 4 && selected == p1attackCard) {
						if(chosenCard.tcgeCard.element != 1 || selected.tcgeCard.id != 4L) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(5);
					}else if(tutorialStep == 11) {
						if(chosenCard.tcgeCard.element != 1 || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(12);
					}else if(tutorialStep == 8) {
						if(chosenCard.tcgeCard.element != 1 || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(9);
					}else if(tutorialStep == 13) {
						if(chosenCard.tcgeCard.element != 1 || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(14);
					}else if(tutorialStep == 16) {
						if(chosenCard.tcgeCard.element != 1 || selected.tcgeCard.id != 21L) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(17);
					}else if(tutorialStep == 20) {
						if(chosenCard.tcgeCard.element != 0 || selected != p1attackCard) {
							game.getCallback().showStickToTutorial();
							
							return;
						}
						
						setTutorialStep(21);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				// The delayed callbacks read chosenCard when they run, not when the tap happened.
				// Input stays off until they restore it, so chosenCard must not change in between.
				applyCardEffect(1, chosenCard, selected, new Runnable() {
					public void run() {
						
						stage.addAction(
								Actions.sequence(
										Actions.delay(0.5f),
										Actions.run(new Runnable() {
											public void run() {
												// Element 0 to 6 selects the counter. Any other
												// element raises no counter, but the card is still
												// removed and disposed.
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
												
												Gdx.input.setInputProcessor(inputMultiplexer);
												p1cardHand.remove(chosenCard);
												chosenCard.dispose();
												// Blocks a second energy card until energyApplied is
												// cleared elsewhere.
												energyApplied = true;
												hideCardView();
											}
										})
										));
					}
				});
				
				Gdx.input.setInputProcessor(null);
				p1usedCard(chosenCard, selected);
			}else if(chosenCard.tcgeCard.cardType == 70 && isHero(selected.tcgeCard) && isCardOnYourSide) {
				
				if(isTutorial) {
					if(tutorialStep == 10 && selected == p1attackCard) {
						setTutorialStep(11);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				// Card type 70 is applied to an own hero through selected.applyCard.
				applyCardEffect(2, chosenCard, selected, new Runnable() {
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
			}else if(chosenCard.tcgeCard.cardSubType == 51 && isHero(selected.tcgeCard) && isCardOnYourSide) {
				/** healing potion **/
				
				if(isTutorial) {
					if(tutorialStep == 14 && selected == p1attackCard) {
						setTutorialStep(15);
					}else if(isTutorial){
						game.getCallback().showStickToTutorial();
						
						return;
					}
				}
				
				// Sub type 51 heals 30 and goes to the done pile.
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
			}else if(chosenCard.tcgeCard.cardSubType == 42 && isHero(selected.tcgeCard) && isCardOnYourSide) {
				/** healing potion **/
				
				if(isTutorial) {
					game.getCallback().showStickToTutorial();
					
					return;
				}
				
				// Sub type 42 takes energy from the target before healing 60. It is never allowed
				// in the tutorial.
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
	        }else if(openAction == 1008 && isCardOnYourSide) {
	        	/** upgrade option **/
	        	
				if(selected.tcgeCard.id == chosenCard.tcgeCard.comesFrom) {
					if(isTutorial && (selected != p1attackCard || tutorialStep != 18)) {
						game.getCallback().showStickToTutorial();
						
						return;
					}
					
					if(isTutorial) {
						setTutorialStep(19);
					}
					
			        actions.animateRotScale(chosenCard, selected.position.x, selected.position.y, selected.position.z, 
	                		45.0f, 360.0f, 0.2f, 2.0f);

		            Gdx.input.setInputProcessor(null);
					stage.addAction(
							Actions.sequence(
									Actions.delay(0.5f),
									Actions.run(new Runnable() {
										public void run() {
											addUpgradeAffect(selected);
											
											// The target keeps its Card3D, so its slot, damage and
											// energy stay. Only its card data is replaced by the
											// upgrade's.
											selected.tcgeCard = chosenCard.tcgeCard;
											selected.refreshTexture(BattleScreen.this);
							
											Gdx.input.setInputProcessor(inputMultiplexer);
											p1cardHand.remove(chosenCard);
											hideCardView();
											
											// Counted under the upgrade card's element, with null
											// treated as 0.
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
			}else if(openAction == 1002 && chosenAttack != null) {
				/** select attack **/
				
				if(isTutorial && selected != p1attackCard) {
					game.getCallback().showStickToTutorial();
					
					return;
				}
				
				if(isTutorial && tutorialStep == 17 && selected == p1attackCard) {
					setTutorialStep(18);
				}
				
				// Attack type 13 heals and 31 enforces one own card by the attack's damage value.
				if(chosenAttack.getAttackType() == 13 && isCardOnYourSide) {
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
					
					p1HealAction(chosenAttack.getAttackDmg(), openedCard, selected);
				}else if(chosenAttack.getAttackType() == 31 && isCardOnYourSide) {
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
				}else if(chosenAttack.getAttackType() == 32 && isCardOnYourSide) {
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
			
			// An open view never falls through to opening another card.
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
	 * Card types 1, 2, 3 and 9 count as heroes. Energy, type 70 cards and potions need a hero
	 * target.
	 */
	public boolean isHero(TcgeCard card) {
		if(card.cardType == 1 || 
				card.cardType == 2 ||  card.cardType == 3 || card.cardType == 9) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * The enforce bonus is added at once, while the shield effect appears after the star has
	 * travelled for 0.5 s.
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
	 * Heals by lowering damage, which is clamped at 0, and clears paralyzed and crazy.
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
		
        // Projects the 3D card position to the screen with z = 0, then into stage coordinates for
        // the label.
        Vector3 pos = cam.project(new Vector3(selected.position));
        pos.z = 0;
		Vector3 labelpos = stage.getCamera().unproject(pos);
		
        final Label dmgLabel = new Label("+" + Integer.toString(dmg), game.whiteFontStyle);
        // Centres the 200 wide label on the card. y is mirrored against the stage height like the
        // particle effects.
        dmgLabel.setPosition(labelpos.x - (200.0f / 2.0f), stage.getHeight() - labelpos.y);
        dmgLabel.setWidth(200);
        // Lower labels get bigger text. y = 0 gives scale 2.0 and y = 800 gives 1.5. It reaches 0
        // at y = 1600.
        dmgLabel.setFontScale(2.0f - (labelpos.y / 1600.0f));
        dmgLabel.setAlignment(Align.center);
        stage.addAction(
				Actions.sequence(
					Actions.delay(0.5f),
					Actions.run(new Runnable() {
						public void run() {
							stage.addActor(dmgLabel);
						}
					})
				));
        // Actor actions only run while the actor is on a stage, so the two second rise and fade
        // starts once the label is added after 0.5 s.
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
        
		// The card state changes now, not after the animation.
		selected.damage -= dmg;
		
		if(selected.damage < 0) {
			selected.damage = 0;
		}
		
		selected.paralyzed = false;
		selected.crazy = false;
		
		selected.refreshTexture(this);
	}

	/**
	 * All effect helpers turn the card position into stage coordinates and then mirror y against
	 * the stage height before placing the effect.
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
        // Every started effect is kept in effects.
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

       	// The shield effect ends 100 units off the card position on the mirrored y axis.
       	actions.animate(eh, posNew.x, posNew.y - 100.0f, posNew.z,
    			0.0f, 1.0f);
	}
	
	/**
	 * Sends a star effect from one card to another over the given time. The target y is mirrored
	 * the same way as the start.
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

}
