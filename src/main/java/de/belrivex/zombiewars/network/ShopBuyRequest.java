/*
 * Posts action buy with hero, item and amount to shop.php; any null argument throws on toString.
 */
package de.belrivex.zombiewars.network;

public class ShopBuyRequest extends SecuredRequest {
    public ShopBuyRequest(Long heroId, Long itemId, Integer amount, NetworkResponse listener) {
        super("shop.php", listener, "action", "buy", "hero", heroId.toString(),
                "item", itemId.toString(), "amount", amount.toString());
    }
}
