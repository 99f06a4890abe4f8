/*
 * Validated, read-only catalog of at most twelve uniquely named tariffs under a 64-character
 * lowercase hex id, with an enabled flag that gates lookups.
 */
package app.home;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class TariffCatalog {
	public final String catalogId; public final boolean enabled; public final List tariffs;
	public TariffCatalog(String id, boolean enabled, ArrayList tariffs) {
		if (id==null||!id.matches("[a-f0-9]{64}")||tariffs.size()>12) throw new IllegalArgumentException("Invalid catalog");
		HashSet<String> names = new HashSet<String>(); ArrayList<Tariff> copy=new ArrayList<Tariff>();
		// Null entries and repeated names both fail, and the list is copied so later changes to
		// the argument do not reach the catalog.
		for (Object item: tariffs) { Tariff t=(Tariff)item; if(t==null||!names.add(t.name)) throw new IllegalArgumentException("Duplicate tariff"); copy.add(t); }
		catalogId=id; this.enabled=enabled; this.tariffs=Collections.unmodifiableList(copy);
	}
	/**
	 * Accepts 2 to 48 characters that start with a lowercase letter, for example "basic_2";
	 * anything else throws.
	 */
	public static void checkPlanName(String name){ if(name==null||!name.matches("[a-z][a-z0-9_]{1,47}"))throw new IllegalArgumentException("Invalid plan"); }
	/**
	 * A known name returns the enabled flag; an unknown name throws inside the try, is caught and
	 * gives false.
	 */
	public final boolean hasTariff(String n){ try{ for(Tariff t:(List<Tariff>)tariffs) if(t.name.equals(n)) return enabled; throw new IllegalArgumentException("Unknown tariff");}catch(IllegalArgumentException e){ return false; } }
}
