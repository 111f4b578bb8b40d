/*
 * Declares the calls game logic makes into its host: capability checks, stored login data, screens
 * to show, purchases, content loading, deck and card saving and upgrades, and campaign or PvP
 * results. The interface fixes only signatures, so behaviour, threading and null handling belong
 * to each implementing class.
 */
package de.belrivex.zombiewars.util;

import de.belrivex.zombiewars.listener.RankingResult;
import de.belrivex.zombiewars.listener.messages.HeroIntroduction;
import de.belrivex.zombiewars.pojo.Campaign;
import de.belrivex.zombiewars.pojo.CampaignPart;
import de.belrivex.zombiewars.pojo.CardAttack;
import de.belrivex.zombiewars.pojo.Deck;
import de.belrivex.zombiewars.pojo.Hero;
import de.belrivex.zombiewars.pojo.InventoryPack;
import de.belrivex.zombiewars.pojo.Pack;
import de.belrivex.zombiewars.pojo.ShopItem;
import de.belrivex.zombiewars.pojo.TcgeCard;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ICallback {
	public abstract boolean canBuyCoins();

	public abstract boolean canBuyPremium();

	public abstract boolean canGoogle();

	public abstract boolean canPvp();

	public abstract void fbAppInvite();

	public abstract String getPassword();

	public abstract String getUsername();

	public abstract void initialized();

	public abstract void setLastHero(long heroId);

	public abstract void setPassword(String password);

	public abstract void setUsername(String username);

	public abstract void showAd();

	public abstract void showGoogleAchievements();

	public abstract void showGoogleQuests();

	public abstract void showGoogleScores();

	public abstract void showPvp();

	/**
	 * BitmapSaver passes a BitmapString's front to a getFile with this signature on the
	 * application instance to pick its PNG target.
	 */
	public abstract File getFile(String front);

	public abstract void showStickToTutorial();

	public abstract void displayCampaign(Campaign campaign);

	public abstract void openCampaign(Campaign campaign);

	public abstract void buyPremium();

	public abstract void buyCoins();

	public abstract long getLastHero();

	public abstract void openPack(InventoryPack pack);

	public abstract void register();

	public abstract boolean checkLoading();

	public abstract void syncPlayer();

	/**
	 * Unlike loadCard's primitive long, loadDeck and loadPack take a boxed Long, so a null id
	 * compiles and its handling is up to the implementation.
	 */
	public Deck loadDeck(Long deckId);

	public Pack loadPack(Long packId);

	/**
	 * Methods declared without abstract, like this one, are still abstract, because every bodyless
	 * interface method is implicitly abstract.
	 */
	public void showWelcome();

	/**
	 * The image comes back through the listener's success method as a byte array, not as a return
	 * value.
	 */
	public abstract void getNetworkImage(String path, NetworkImageListener imageListener);

	public abstract void loadInventory();

	public abstract void viewPack(ShopItem item);

	public abstract void viewDeck(ShopItem item);

	/**
	 * The three maps carry Integer-to-Integer values for the killed enemies, the upgrades and the
	 * dealt damage at the end of a lost campaign part.
	 */
	public abstract void looseCampaign(CampaignPart campaignPart, Hero hero, Map<Integer, Integer> killedEnemies, Map<Integer, Integer> upgraded,
			Map<Integer, Integer> dealtDamage);

	/**
	 * The Runnable takes no arguments, so the chosen name is not handed back through it.
	 */
	public abstract void askForDeckName(String initial, Runnable callback);

	public abstract TcgeCard loadCard(long id);

	/**
	 * Because vector is a Map keyed by TcgeCard, it holds each card at most once, with one Integer
	 * per card.
	 */
	public abstract void saveDeck(Deck deck, Map<TcgeCard, Integer> vector);

	public abstract void loadMissions(Hero hero);

	public abstract void pickMission();

	/**
	 * Takes the same three maps as looseCampaign; the PvP pair below swaps the CampaignPart for a
	 * HeroIntroduction.
	 */
	public abstract void winCampaign(CampaignPart campaignPart, Hero hero, Map<Integer, Integer> killedEnemies, Map<Integer, Integer> upgraded,
			Map<Integer, Integer> dealtDamage);

	public abstract void loosePvp(HeroIntroduction introduction, Hero hero, Map<Integer, Integer> killedEnemies, Map<Integer, Integer> upgraded,
			Map<Integer, Integer> dealtDamage);

	public abstract void winPvp(HeroIntroduction introduction, Hero hero, Map<Integer, Integer> killedEnemies, Map<Integer, Integer> upgraded,
			Map<Integer, Integer> dealtDamage);

	public abstract void opponentLeft();

	public abstract void masterPreviousFirst();

	public abstract void not50Error();

	public abstract void requestRanking(String type, RankingResult listener);

	public void login();

	public List<TcgeCard> getCards();

	public void selectHero();

	public void syncContent();

	public abstract void saveCard(TcgeCard c);

	/**
	 * Unlike the single-argument overload, this one takes what and amount as strings, plus a
	 * Runnable to run on completion.
	 */
	public abstract void upgradeCard(TcgeCard card, String what, String amount, Runnable onComplete);

	public abstract void upgradeCardEffect(TcgeCard card, CardAttack attack, int pos, Runnable onComplete);

	public abstract void upgradeDeck(Deck deck);

	public abstract void upgradeCard(TcgeCard card);

}
