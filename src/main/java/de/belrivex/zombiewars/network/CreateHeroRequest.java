/*
 * Posts action create with the hero name and portrait number to hero.php.
 */
package de.belrivex.zombiewars.network;

public class CreateHeroRequest extends SecuredRequest {
    public CreateHeroRequest(String name, Integer portrait, NetworkResponse listener) {
        super("hero.php", listener, "action", "create", "name", name, "portrait", portrait.toString());
    }
}
