package de.belrivex.zombiewars.screens;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.utils3d.Card;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.screens.utils3d.CardActions;
import de.belrivex.zombiewars.screens.utils3d.CardBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BattleScreen extends StagedScreen {
    protected final ZombieWars game;
    protected final PerspectiveCamera cam;
    protected final Environment environment;

    protected boolean pvp = false;
    protected final CardActions actions;
    protected final Stage stage;

    protected int tutorialStep;
    protected ArrayList<Card> p2cardList;
    protected ArrayList<Card> p1cardList;
    protected Card3D p1attackCard;
    protected Card3D p2attackCard;
    protected ArrayList<Card> p2cardHand;
    protected ArrayList<Card3D> p1cardHand;
    protected List<Card3D> p1bankCard;
    protected List<Card3D> p2bankCard;
    protected List<Card3D> p1supportCard;
    protected List<Card3D> p2supportCard;
    protected float waitTimer;
    protected ArrayList<Card3D> p2doneCards;
    protected Label tutorialText;
    protected CardBatch p2cards;
    protected CardBatch p1cards;
    /**
     * Schedules the effect of P2 playing capply onto target, branching first on the card's sub
     * type and then on its type. Most branches finish through delayed stage actions, so state
     * changes land after this returns.
     */
    protected void p2useCard(final Card capply, final Card3D target) {
        // Set before any branch runs, so every card play starts the same wait.
        waitTimer = 4.0f;
        if(ZombieWars.doDebug) Gdx.app.log("ZombieWars","Using card "+capply.tcgeCard.getName("en"));
        // Both sub types heal target after the animation. 51 heals 30, while 42 also removes
        // energy and heals 60.
        if(capply.tcgeCard.cardSubType == 51 ||
                capply.tcgeCard.cardSubType == 42) {
            Card3D temp = p2card2Card3D(capply);
            p2doneCards.add(temp);
            actions.animate(temp,-0.6f,-1,9,325,2);
            // The 2.5s delay lets the animation started above play out before the heal shows.
            stage.addAction(Actions.sequence(Actions.delay(2.5f),Actions.run(new Runnable() {
                @Override
                public void run() {
                    if(capply.tcgeCard.cardSubType==51) {
                        heal(30, temp, target);
                    }else {
                        p2removeEnergy(target);
                        heal(60, temp, target);
                    }
                    sendToP2Done(temp);
                }
            })));
        }else if(capply.tcgeCard.cardSubType == 56) {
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
        }else if(capply.tcgeCard.cardSubType == 55) {
            Card3D temp = p2card2Card3D(capply);
            p2doneCards.add(temp);
            actions.animate(temp,-0.6f,-1,9,325,2);
            // The copy only serves as a counter of how many cards were in hand when this was
            // played. Each pass discards whatever is at the front of p2cardHand.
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
                    // The redraw of 5 runs 0.25s after the discards and only against the AI. In
                    // pvp the hand stays empty here.
                    stage.addAction(Actions.sequence(Actions.delay(0.25f),Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            if(!pvp) {
                                pickP2Cards(5);
                                orderP2HandCards();
                            }
                        }
                    })));
                }
            })));
        }else if(capply.tcgeCard.cardType==70) {
            // Type 70 stays attached to target instead of going to the done pile. It leaves hand
            // and batch at once, while the texture update waits for the effect.
            applyCardEffect(1,capply,target,new Runnable() {
                @Override
                public void run() {
                    target.applyCard(capply,BattleScreen.this);
                    capply.dispose();
                }
            });
            p2cardHand.remove(capply);
            p2cards.remove(capply);
        }else if(capply.tcgeCard.cardSubType==52) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(3,capply,target,new Runnable() {
                @Override
                public void run() {
                    // The draw only happens against the AI; the card is discarded and the deck
                    // reshuffled either way.
                    if(!pvp) p2pickCard(1,0,50,1);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==53) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(3,capply,target,new Runnable() {
                @Override
                public void run() {
                    if(!pvp) p2pickCard(-1,0,7,1);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==43) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(3,capply,target,new Runnable() {
                @Override
                public void run() {
                    if(!pvp) p2pickCard(20,0,50,2);
                    sendToP2Done(temp);
                    reshuffleP2();
                }
            });
        }else if(capply.tcgeCard.cardSubType==54) {
            final Card3D temp = p2card2Card3D(capply);
            applyCardEffect(3,capply,target,new Runnable() {
                @Override
                public void run() {
                    if(!pvp) pickP2Cards(2);
                    sendToP2Done(temp);
                    orderP2HandCards();
                }
            });
        }else if(capply.tcgeCard.cardType!=2 &&
                capply.tcgeCard.cardType!=3 &&
                capply.tcgeCard.cardType!=9
                ) {
            applyCardEffect(1,capply,target,new Runnable() {
                @Override
                public void run() {
                    // Type 20 is loaded onto target as one energy of its element. Any other type
                    // in this branch is discarded once applied.
                    if(capply.tcgeCard.cardType!=20) {
                        //Discard this card
                        sendToP2Done(p2card2Card3D(capply));
                    }else {
                        p2cardHand.remove(capply);
                        p2cards.remove(capply);
                        // Elements 0 to 6 each map to one counter. Any other value loads nothing,
                        // but the texture is still refreshed.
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
            // Types 2, 3 and 9 replace target's card data with capply's, keeping the same 3D card.
            // capply is also taken out of the deck list once the effect ends.
            p2cardHand.remove(capply);
            applyCardEffect(6,capply,target,new Runnable() {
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
     * Gives 10 HP to every attack, support and bank card of both players whose element matches.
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
     * At least one card with type 1 and comesFrom 0 must be in P2's hand, since top is
     * dereferenced without a null check.
     */
    protected void player2PickStarter(){
        //pick basic Zombie by rating
        Map<Card,Integer> starters = new HashMap();
        for(Card card:p2cardHand) {
            if(card.tcgeCard.cardType==1 && card.tcgeCard.comesFrom==0) {
                starters.put(card,ratingForStart(card.tcgeCard));
            }
        }
        //calc best
        for(Map.Entry<Card,Integer> z:starters.entrySet()) {
            for(Card card:p2cardHand) {
                // Each hand card that comesFrom this one multiplies the score by 1.5, truncated
                // each time. For example, 80 with two such cards becomes 120, then 180.
                if(card.tcgeCard.comesFrom==z.getKey().tcgeCard.id) z.setValue((int)(z.getValue()*1.5f));
            }
        }
        Map.Entry<Card,Integer> top = null;
        for(Map.Entry<Card,Integer> score:starters.entrySet()) {
            // Strictly greater, so on a tie the entry met first in HashMap order wins, and that
            // order is not fixed.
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
     * Moves the best-rated basics into P2's bank, highest first, until the bank holds 4. Returns
     * false only when the hand has no basic at all. It still returns true when the bank was
     * already full.
     */
    protected boolean player2PickBank(){
        //pick highest rated basic zombies
        Map<Card,Integer> starters = new HashMap();
        for(Card card:p2cardHand) {
            if(card.tcgeCard.cardType==1 && card.tcgeCard.comesFrom==0) {
                starters.put(card,ratingForStart(card.tcgeCard));
            }
        }
        //calc best
        for(Map.Entry<Card,Integer> z:starters.entrySet()) {
            for(Card card:p2cardHand) {
                if(card.tcgeCard.comesFrom==z.getKey().tcgeCard.id) z.setValue((int)(z.getValue()*1.5f));
            }
        }
        if(starters.isEmpty()) return false;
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
     * HP plus damage per energy spent for each damaging attack, using integer division. For
     * example, 60 HP and a 30-damage attack costing 2 gives 60 + 15 = 75. A damaging attack with
     * zero total cost throws ArithmeticException.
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
     * Draws from the end of p1cardList into a hand capped at 7 and returns how many were actually
     * drawn. It returns 0 when the hand already holds more than 6.
     */
    protected int pickP1Cards(int amount,boolean faceUp){
        // Logs a stack trace in debug mode so oversized draw requests can be traced to their
        // caller.
        if(ZombieWars.doDebug) if(amount>6) {
            try {
                throw new Exception("Picking P1 Cards:"+amount);
            }catch(Exception e2) {
                Gdx.app.log("ZombieWars",e2.getMessage(),e2);
            }
        }
        if(p1cardHand.size()>6) return 0;
        // Requests of 7 or more draw silently.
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
                // x = size - 4 spreads the seven slots from -3 to 3 around the center.
                actions.animatePath(top,p1cardHand.size()-4,-6f,1.1f,faceUp?0:180,1);
                a++;
            }
        }
        return a;
    }


    /**
     * Unlike P1, P2's hand has no size cap, and drawn cards are not animated or removed from
     * p2cards.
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
     * Draws take cards from the end of the list, so this checks exactly the next 7 cards a draw
     * would take. With 10 cards that means indices 9 down to 3.
     */
    public boolean hasBasicZombieUnderFirst7(List<Card> hand) {
        int styleX = hand.size();
        // only the top 7 cards (end of the list) are checked
        for(int i = styleX-1;i>=0;i--) {
            if(hand.get(i).tcgeCard.cardType==1 &&
                    hand.get(i).tcgeCard.comesFrom == 0) return true;
            if(styleX-i>=7) break;
        }
        return false;
    }

    @Override
    public void resize(int width, int height) {
        // The distance is widened for portrait screens by the aspect ratio and divided by
        // tan(fov/2), with the degrees converted to radians. The result is only logged; the camera
        // position below is fixed.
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

    public void setTutorialStep(final int step) {
        // The label slides out for 0.5s, switches text while off screen, then slides back.
        // tutorialStep itself changes only at the midpoint.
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
        // Lighting is adjusted immediately rather than after the slide. Steps 12, 15, 19 and
        // anything above 20 leave the lighting unchanged.
        if(step==3) {
            removeLighting();
            darken(p1attackCard);
            for(Card3D d:p1cardHand){
                // Every hand card except the one with this id is darkened, so only that card stays
                // highlighted for this step.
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
}
