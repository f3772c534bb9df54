/*
 * Tests each move strategy by moving apples between catalogs, counting stocks, storing stocks and
 * a data basket, first toward the destination and then back toward the source, and checks counts,
 * identities and basket contents afterwards. JUnit creates a new instance for each test method by
 * default, so every test starts from fresh fields with only the catalog holding the apple. The db
 * basket is passed to every move as the transaction basket and sometimes also serves as source or
 * destination. basket() renders the basket as text for comparison, and stored() puts a new item
 * into ss.
 */
package org.torbelor.web.movestrategies;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.torbelor.core.data.CatalogImpl;
import org.torbelor.core.data.CatalogItemImpl;
import org.torbelor.core.data.CountingStockImpl;
import org.torbelor.core.data.DataBasketConditionImpl;
import org.torbelor.core.data.DataBasketImpl;
import org.torbelor.core.data.StockItemImpl;
import org.torbelor.core.data.StoringStockImpl;
import org.torbelor.core.data.interfaces.CatalogItem;
import org.torbelor.core.data.interfaces.DataBasketEntry;
import org.torbelor.core.data.interfaces.StockItem;
import org.torbelor.core.exceptions.NotEnoughElementsException;

class MoveStrategiesTest {

	final CatalogImpl<CatalogItem> cat = new CatalogImpl<CatalogItem>("cat");
	final CatalogImpl<CatalogItem> cat2 = new CatalogImpl<CatalogItem>("cat2");
	final CatalogItem apple = new CatalogItemImpl("apple", 1);
	final CountingStockImpl<StockItem, CatalogItem> cs = new CountingStockImpl<StockItem, CatalogItem>("cs", cat);
	/**
	 * Both counting stocks are bound to cat, so counts of "apple" in either refer to the same
	 * catalog entry.
	 */
	final CountingStockImpl<StockItem, CatalogItem> cs2 = new CountingStockImpl<StockItem, CatalogItem>("cs2", cat);
	final StoringStockImpl<StockItem, CatalogItem> ss = new StoringStockImpl<StockItem, CatalogItem>("ss");
	final StoringStockImpl<StockItem, CatalogItem> ss2 = new StoringStockImpl<StockItem, CatalogItem>("ss2");
	final DataBasketImpl db = new DataBasketImpl();

	/**
	 * Puts the apple into cat with no basket, so each test starts with the catalog holding it.
	 */
	MoveStrategiesTest() {
		cat.add(apple, null);
	}

	/** The basket's entries, as name=value, in order. */
	String basket() {
		StringBuilder sb = new StringBuilder();
		// A condition built from nulls is used here to visit every entry, and the assertions rely
		// on the entries coming back in the order they were added.
		for (Iterator<DataBasketEntry> it = db.iterator(new DataBasketConditionImpl<DataBasketEntry>(null, null, null, null, null)); it.hasNext();) {
			DataBasketEntry e = it.next();
			// Counting moves store an Integer count as the value and are printed as numbers; any
			// other value prints as "item", so two counting moves of 3 and 1 render as "apple=3
			// apple=1".
			sb.append(e.getSecondaryKey()).append('=').append(e.getValue() instanceof Integer ? e.getValue() : "item").append(' ');
		}
		// Trimming drops the trailing space, and an empty basket yields "".
		return sb.toString().trim();
	}

	StockItem stored() {
		// A new stock item for the apple is added to ss outside any basket and returned, so tests
		// can check that the very same object arrives elsewhere.
		StockItem si = new StockItemImpl(apple);
		ss.add(si, null);
		return si;
	}

	@Test
	void catalogToCountingStock() {
		CCSStrategy s = new CCSStrategy();
		assertTrue(s.moveToDestination(cat, cs, "apple", db, 5));
		assertTrue(s.moveToSource(cat, cs, "apple", db, 2));
		// Five go into cs and two come back, leaving 5 - 2 = 3.
		assertEquals(3, cs.countItems("apple", null));
	}

	@Test
	void catalogToCatalog() {
		CCStrategy s = new CCStrategy();
		// The catalog item itself moves: it leaves cat and the same object appears in cat2.
		assertTrue(s.moveToDestination(cat, cat2, "apple", db, 1));
		assertNull(cat.get("apple", null, false));
		assertSame(apple, cat2.get("apple", null, false));
		assertTrue(s.moveToSource(cat, cat2, "apple", db, 1));
		assertSame(apple, cat.get("apple", null, false));
		assertNull(cat2.get("apple", null, false));
	}

	@Test
	void catalogToBasket() {
		CDBStrategy s = new CDBStrategy();
		// db is both the destination and the basket, so the apple shows up as one non-count entry.
		assertTrue(s.moveToDestination(cat, db, "apple", db, 1));
		assertNull(cat.get("apple", null, false));
		assertEquals("apple=item", basket());
		assertTrue(s.moveToSource(cat, db, "apple", db, 1));
		assertSame(apple, cat.get("apple", null, false));
		assertEquals("", basket());
	}

	@Test
	void basketToCatalog() {
		// Setup only: this puts the apple into the basket so there is something to move into the
		// catalog.
		new CDBStrategy().moveToDestination(cat, db, "apple", db, 1);
		DBCStrategy s = new DBCStrategy();
		assertTrue(s.moveToDestination(db, cat, "apple", db, 1));
		assertEquals("", basket());
		assertTrue(s.moveToSource(db, cat, "apple", db, 1));
		assertEquals("apple=item", basket());
		// The previous call already took the apple out of cat again, so this move reports false
		// instead of throwing.
		assertFalse(s.moveToSource(db, cat, "apple", db, 1), "no longer in the catalog");
	}

	@Test
	void countingStockToCountingStock() {
		cs.add("apple", 5, null);
		CSCSStrategy s = new CSCSStrategy();
		assertTrue(s.moveToDestination(cs, cs2, "apple", db, 4));
		assertTrue(s.moveToSource(cs, cs2, "apple", db, 1));
		assertEquals(2, cs.countItems("apple", null));
		// cs had 5, sent 4 and got 1 back, leaving 2; cs2 holds 4 - 1 = 3.
		assertEquals(3, cs2.countItems("apple", null));
	}

	@Test
	void countingStockToBasket() {
		cs.add("apple", 5, null);
		CSDBStrategy s = new CSDBStrategy();
		s.moveToDestination(cs, db, "apple", db, 3);
		s.moveToDestination(cs, db, "apple", db, 1);
		// Each move adds its own basket entry with its count; the two moves are not merged.
		assertEquals("apple=3 apple=1", basket());
		assertTrue(s.moveToSource(cs, db, "apple", db, 3));
		assertEquals("apple=1", basket());
		// The entry of 3 goes back whole, leaving the entry of 1, and cs holds 5 - 4 + 3 = 4.
		assertEquals(4, cs.countItems("apple", null));
	}

	@Test
	void basketToCountingStock() {
		cs.add("apple", 5, null);
		DBCSStrategy s = new DBCSStrategy();
		assertTrue(s.moveToSource(db, cs, "apple", db, 4));
		assertEquals("apple=4", basket());
		// The basket can empty into a stock other than the one it was filled from: 3 of the 4 go
		// to cs2 and 1 stays.
		assertTrue(s.moveToDestination(db, cs2, "apple", db, 3));
		assertEquals("apple=1", basket());
		assertEquals(1, cs.countItems("apple", null));
		assertEquals(3, cs2.countItems("apple", null));
	}

	@Test
	void countingStockToStoringStock() {
		cs.add("apple", 3, null);
		CSSSStrategy s = new CSSSStrategy() {
			// The storing stock needs separate item objects, so this override builds each new one
			// from the counted item's name and catalog item.
			protected StockItem createStockItem(StockItem si) {
				return new StockItemImpl(si.getName(), si.getAssociatedItem(null));
			}
		};
		assertTrue(s.moveToDestination(cs, ss, "apple", db, 2));
		assertEquals(2, ss.countItems("apple", null));
		assertSame(apple, ss.get("apple", null, false).next().getAssociatedItem(null));
		assertTrue(s.moveToSource(cs, ss, "apple", db, 1));
		assertEquals(2, cs.countItems("apple", null));
		// Two moved out and one back: cs holds 3 - 2 + 1 = 2 and ss keeps 1.
		assertEquals(1, ss.countItems("apple", null));
	}

	@Test
	void catalogToStoringStock() {
		CSSStrategy s = new CSSStrategy() {
			protected StockItem createStockItem(CatalogItem ci) {
				return new StockItemImpl(ci);
			}
		};
		assertTrue(s.moveToDestination(cat, ss, "apple", db, 1));
		StockItem first = ss.get("apple", null, false).next();
		// A second move from the same catalog still succeeds, so ss ends up holding two apples.
		assertTrue(s.moveToDestination(cat, ss, "apple", db, 1));
		assertTrue(s.moveToSource(cat, ss, "apple", db, 1));
		// The item stored last is the one taken back, so the first one remains.
		assertSame(first, ss.get("apple", null, false).next(), "the last stored item goes back");
		assertEquals(1, ss.countItems("apple", null));
		s.moveToSource(cat, ss, "apple", db, 1);
		// Once both stored apples are back, a further move finds nothing and returns false.
		assertFalse(s.moveToSource(cat, ss, "apple", db, 1));
	}

	@Test
	void basketToStoringStock() {
		StockItem si = stored();
		DBSSStrategy s = new DBSSStrategy();
		// Moving toward the source takes the stored item out of ss into the basket.
		assertTrue(s.moveToSource(db, ss, "apple", db, 1));
		assertEquals("apple=item", basket());
		assertEquals(0, ss.countItems("apple", null));
		assertTrue(s.moveToDestination(db, ss2, "apple", db, 1));
		assertSame(si, ss2.get("apple", null, false).next());
		assertEquals("", basket());
		// With the basket empty, a second move returns false.
		assertFalse(s.moveToDestination(db, ss2, "apple", db, 1));
	}

	@Test
	void storingStockToCountingStock() {
		stored();
		stored();
		SSCSStrategy s = new SSCSStrategy() {
			protected StockItem createStockItem(StockItem si) {
				// Returning the given item reuses the stored object as the counting stock's item.
				return si;
			}
		};
		assertTrue(s.moveToDestination(ss, cs, "apple", db, 2));
		assertEquals(2, cs.countItems("apple", null));
		assertEquals(0, ss.countItems("apple", null));
		assertTrue(s.moveToSource(ss, cs, "apple", db, 1));
		assertEquals(1, ss.countItems("apple", null));
		assertEquals(1, cs.countItems("apple", null));
	}

	@Test
	void storingStockToBasket() {
		StockItem si = stored();
		SSDBStrategy s = new SSDBStrategy();
		assertTrue(s.moveToDestination(ss, db, "apple", db, 1));
		assertEquals("apple=item", basket());
		// ss is empty after the first move, so the second one returns false.
		assertFalse(s.moveToDestination(ss, db, "apple", db, 1));
		assertTrue(s.moveToSource(ss, db, "apple", db, 1));
		assertSame(si, ss.get("apple", null, false).next());
		assertEquals("", basket());
	}

	@Test
	void storingStockToStoringStock() {
		StockItem si = stored();
		SSSSStrategy s = new SSSSStrategy();
		assertTrue(s.moveToDestination(ss, ss2, "apple", db, 1));
		assertSame(si, ss2.get("apple", null, false).next());
		// The only stored apple already left ss, so this move fails.
		assertFalse(s.moveToDestination(ss, ss2, "apple", db, 1));
		assertTrue(s.moveToSource(ss, ss2, "apple", db, 1));
		assertSame(si, ss.get("apple", null, false).next());
		assertEquals(0, ss2.countItems("apple", null));
	}

	@Test
	void moreThanThereAreMovesNothing() {
		cs.add("apple", 2, null);
		assertThrows(NotEnoughElementsException.class, () -> new CSCSStrategy().moveToDestination(cs, cs2, "apple", db, 3));
		assertThrows(NotEnoughElementsException.class, () -> new CSSSStrategy() {
			protected StockItem createStockItem(StockItem si) {
				return si;
			}
		}.moveToDestination(cs, ss, "apple", db, 3));
		// Both refused moves of 3 out of 2 left cs at 2.
		assertEquals(2, cs.countItems("apple", null));
		// Both remaining apples go into the basket as one entry of 2.
		new CSDBStrategy().moveToDestination(cs, db, "apple", db, 2);
		assertThrows(NotEnoughElementsException.class, () -> new DBCSStrategy().moveToDestination(db, cs, "apple", db, 3));
		// Taking 3 back from an entry of 2 is refused as well.
		assertThrows(NotEnoughElementsException.class, () -> new CSDBStrategy().moveToSource(cs, db, "apple", db, 3));
		assertEquals("apple=2", basket());
		assertEquals(0, cs.countItems("apple", null));
	}
}
