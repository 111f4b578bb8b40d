package de.belrivex.zombiewars.screens;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import de.belrivex.zombiewars.ZombieWars;
import de.belrivex.zombiewars.pojo.BattleRewards;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Mission;
import de.belrivex.zombiewars.pojo.MissionResult;
import de.belrivex.zombiewars.pojo.TcgeCard;
import de.belrivex.zombiewars.screens.components.AnimatedImage;
import de.belrivex.zombiewars.screens.components.NetworkImage;
import de.belrivex.zombiewars.screens.components.ParticleEffectActor;
import de.belrivex.zombiewars.screens.utils3d.Card3D;
import de.belrivex.zombiewars.util.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class BattleScreen extends StagedScreen {
    protected final Stage stage;
    protected final ZombieWars game;
    protected Card3D p1attackCard, p2attackCard;
    protected List<Card3D> p1supportCard, p2supportCard, p1bankCard, p2bankCard;
    protected Image cimg;
    protected float waitTimer;
    protected ArrayList<Card3D> p1cardHand;
    protected Label timeLabel;
    protected boolean isTimed = false;
    protected float restTime = 0f;
    /**
     * Counts the remaining time down by the frame delta; only timed battles tick.
     */
    protected void decreaseTime(float delta) {
        if (isTimed) {
            restTime -= delta;
            timeLabel.setText(ValueFormatter.formatTime(restTime));
            // loose() is called on every call while restTime stays negative and isTimed is set.
            if (restTime < 0) {
                loose();
            }
        }
    }

    protected void showMissionResult(MissionResult mr) {
        final ParticleEffectActor pea = new ParticleEffectActor(game, "eff3");
        final Mission mission = game.loadMission(mr.missionId);
        final Group group = game.buildMissionGroup(mission);
        // The group's user object must be the bar's front Image, or this cast fails.
        final Image front = (Image) group.getUserObject();
        // Starts 1000 px below the stage and swings up to y 450.
        group.setPosition(180, -1000);
        group.addAction(
                Actions.sequence(
                        Actions.moveTo(180, 450, 0.5f, Interpolation.swingOut),
                        Actions.delay(0.5f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                stage.addActor(pea);
                                // Effect starts 70 px right of the current bar end.
                                pea.setPosition(group.getX() + front.getX() + front.getWidth() + 70, 680);
                                pea.start();
                                stage.addActor(pea);
                                // Fill width on a 460 px bar; e.g. 40 done plus 30 added out of
                                // 100 gives 70 * 460 / 100 = 322.
                                float fillWidth = ((mission.getDone() + mr.missionAdded) * 460 / mission.getMissionAmount());
                                // Progress past the mission amount would overflow the bar, so it
                                // is capped at the full 460.
                                if (fillWidth > 460)
                                    fillWidth = 460;
                                game.getSoundManager().play(game.sfxrise);
                                pea.addAction(
                                        Actions.sequence(
                                                Actions.moveTo(group.getX() + front.getX() + fillWidth + 70, 680, 2),
                                                Actions.run(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Lets running particles finish instead of cutting
                                                        // them off; the 2 s delay gives them time before
                                                        // removal.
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
                                // The bar grows over the same 2 s the effect travels, so the
                                // effect stays on the bar's tip.
                                front.addAction(Actions.sizeTo(fillWidth, 44, 2.0f));
                                if (mr.missionFinished) {
                                    Image levelup = new Image(game.getAssetManager().get("data/completed.png", Texture.class));
                                    // Centre origin so the 4x scale shrinks to 1x around the
                                    // banner's middle while it fades in from alpha 0.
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
                                // Only one reward is shown: xp wins when the mission gives any;
                                // otherwise reward type 101 shows coins and 102 a card.
                                if (mr.missionFinished) {
                                    if (mission.getXp() > 0)
                                        showXpReward(mr.heroXpStart, mr.heroXpMax, Math.min(mr.heroXpMax, mr.heroXpStart + mission.getXp()), mr.heroLevelUp);
                                    else if (mission.getRewardType() == 101)
                                        showRewardCoins(mission.getRewardAmount());
                                    else if (mission.getRewardType() == 102)
                                        showCardReward(mission.getRewardAmount());
                                }
                            }
                        })));
        stage.addActor(group);
        // The mission panel's sequence runs 0.5 + 0.5 + 3.5 + 0.5 = 5 s; 4 s more covers a
        // follow-up reward, whose method sets waitTimer again when the panel's last step calls it.
        waitTimer = 5f + (mr.missionFinished ? 4f : 0f);
    }

    protected void showCardReward(long cardId) {
        TcgeCard card = game.getCallback().loadCard(cardId);
        TextureRegion cardRegion = game.getCardFor(card);
        Image cardImg = new Image(cardRegion);
        cardImg.setSize(600, 800);
        cardImg.setPosition(480-cardImg.getWidth()/2, 400);
        cardImg.setOrigin(cardImg.getWidth()/2, cardImg.getHeight()/2);
        // Origin is set before scaling from 0 so the card grows out of its centre.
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

        // The chest removes the shared particle effect, so the effect ends at 2.5 s while the card
        // is still shown.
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

        // The card sequence lasts 1 + 0.5 + 2 + 0.5 = 4 s; the chest is gone after 2.5 s.
        waitTimer = 4f;
    }

    protected void showXpReward(int xpStart, int xpMax, int heroXP, boolean levelUp) {
        // cimg is a field, so the removal step acts on whichever portrait the field holds when it
        // runs.
        cimg = new NetworkImage(game.noportrait);
        cimg.setWidth(400);
        cimg.setHeight(400);
        cimg.setPosition(480-cimg.getWidth()/2, 500);
        cimg.setOrigin(200, 200);
        cimg.setScale(0f);
        // The placeholder portrait shows until the network image loads into cimg.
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
        // Initial fill is the share of xp already held; e.g. 10 of 200 gives 23 px of 460.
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

                                // Target fill, capped at 460 below; e.g. start 10, heroXP 50, max
                                // 200 gives 60 * 460 / 200 = 138.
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

        // Matches the portrait's 0.5 + 4 + 0.5 s sequence, with 2 s more when a level-up banner is
        // shown.
        waitTimer = 5f+(levelUp ? 2 : 0f);
    }

    protected void showRewardCoins(int amount) {

        // 0.05 s per frame, i.e. 20 frames per second over all atlas regions.
        Animation animation = new Animation<>(0.05f, game.coinAtlas.getRegions());
        final AnimatedImage coinImage = new AnimatedImage(animation);
        coinImage.setScale(2f);
        // The coin enters from x -400, pauses its pace between 200 and 560, then leaves to x 1160.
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
        // The label starts 400 px below the stage and rises to y 400.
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

        // Covers the coin (0.5 + 2 + 0.5 = 3 s) and the label (0.5 + 2 + 1 = 3.5 s).
        waitTimer = 4f;
    }
    /**
     * Fixed values that drive every reward animation: finished mission, level-up and xp from 10 of
     * 100.
     */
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
     * Attack cards may be null here, but all four card lists and the hand must be non-null.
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
     * Four directional lights of the same colour from -x, +x, -y and +y; setting the attribute
     * replaces any earlier lights attribute on the material.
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
    /**
     * Removing the attribute returns the card to the environment's lighting.
     */
    private void normalLight(Card3D card) {
        card.material.remove(DirectionalLightsAttribute.Type);
    }
    protected int rateAttack(Card3D searchedCard, CardAttack attack, Card3D target) {
        int rating = 5;

        if (attack.getAttackType() == 1 || attack.getAttackType() == 2
                || attack.getAttackType() == 9 || attack.getAttackType() == 40
                || attack.getAttackType() == 8 || attack.getAttackType() == 12
                || attack.getAttackType() == 5 || attack.getAttackType() == 6
                || attack.getAttackType() == 3 || attack.getAttackType() == 4
                || attack.getAttackType() == 50 || attack.getAttackType() == 7
                || attack.getAttackType() == 31 || attack.getAttackType() == 32
                || attack.getAttackType() == 10 || attack.getAttackType() == 30) {

            // Overkill: damage beyond the target's remaining hp (hp minus damage taken), floored
            // at 0 below; e.g. 30 damage on 50 hp with 10 taken is 30 - 40 = -10, so 0.
            int realDmg = attack.getAttackDmg()-(target.tcgeCard.hp-target.damage);
            if (realDmg < 0)
                realDmg = 0;
            int attackDmg = attack.getAttackDmg();
            if (attack.getAttackType() == 31)
                attackDmg += 10;
            else if (attack.getAttackType() == 32) {
                attackDmg += 10;
                if (target != searchedCard)
                    attackDmg += 10;
                // Adds 10 for each player 2 support card that is not the target.
                for (Card3D x : p2supportCard)
                    if (target != x)
                        attackDmg += 10;

            }


            else if (attack.getAttackType() == 9)
                attackDmg -= 10;
            else if (attack.getAttackType() == 8) {
                attackDmg += (target.getTotalEnergy() > 0 ? 15 : 0);
            } else if (attack.getAttackType() == 2)
                attackDmg -= 10;
            else if (attack.getAttackType() == 30) {
                attackDmg += 10;
            } else if (attack.getAttackType() == 10) {
                if (searchedCard.damage > 0)
                    attackDmg += 10;
            } else if (attack.getAttackType() == 50) {
                // 10 extra per unit of the target's total energy.
                attackDmg += target.getTotalEnergy() * 10;
            }
            else if (attack.getAttackType() == 40) {
                // Truncates toward zero, so 30 becomes 37.
                attackDmg = (int) (attackDmg * 1.25);
            } else if (attack.getAttackType() == 12) {
                // Adds half the damage of the target's first possible attack, or nothing when it
                // has none.
                attackDmg += target.getPossibleAttacks().size() > 0
                        ? ((CardAttack) target.getPossibleAttacks().get(0)).getAttackDmg() / 2 : 0;

            } else if (attack.getAttackType() == 5) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

            } else if (attack.getAttackType() == 7) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

                // Type 7 first adds 10 per player 1 card other than the target, then subtracts 10
                // for every player 2 support and bank card.
                for (Card3D x : p2supportCard)
                    attackDmg -= 10;
                for (Card3D x : p2bankCard)
                    attackDmg -= 10;

            } else if (attack.getAttackType() == 6) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;
                for (Card3D x : p1bankCard)
                    if (target != x)
                        attackDmg += 10;

                attackDmg -= 10;

            } else if (attack.getAttackType() == 3) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;

            } else if (attack.getAttackType() == 4) {

                if (target != p1attackCard) attackDmg += 10;
                for (Card3D x : p1supportCard)
                    if (target != x)
                        attackDmg += 10;

                attackDmg -= 10;


            }
            // Rating starts at 5 and is replaced by the gap between the adjusted damage and the
            // overkill only when that gap is not negative; e.g. damage 30 against 40 remaining hp
            // gives overkill 0, and with type 31 (+10) the rating becomes 40.
            int diff = attackDmg - realDmg;
            if (diff >= 0)
                rating = diff;
            // if target dies rate it even better
            if (target.getTotalHp()-rating <= 0) {
                rating += 10;
            }
            return rating;
        }
        else if (attack.getAttackType() == 13) {
            // A heal counts as negative, so any damaging attack rates above it; the amount is
            // total hp plus heal minus base hp, and healing the searched card weighs 1.5x, e.g.
            // total 40, heal 20, base 50 gives 10, so -15.
            int healed = target.getTotalHp() + attack.getAttackDmg() - target.tcgeCard.hp;
            return -(target == searchedCard ? (int) (healed * 1.5f) : healed);
        }

        // Attack types in neither branch rate 0.
        return 0;
    }

}
