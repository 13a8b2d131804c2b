/*
 * Holds an ordered list of settings menu items plus a lookup map by id, both filled by the add
 * overloads and emptied together by clear. Each item carries an id, display text, a row kind
 * (cell, header or subheader) and a section (account or settings). Callers read rows by position,
 * by id, or filtered by kind.
 */
package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsMenu {

		enum ItemType {
				cell,
				header,
				subheader
		}

		enum Section {
				account,
				settings
		}

		public final static class Identifiers {
				public static final String account_header = "account_header";
				public static final String account_subtitle = "account_subtitle";
				public static final String account_existing_subscribers = "account_existing_subscribers";
				public static final String account_inapp_purchases = "account_inapp_purchases";
				public static final String settings_header = "settings_header";
				public static final String settings_subtitle = "settings_subtitle";
				public static final String settings_webcontent = "settings_webcontent";
				public static final String settings_customaction = "settings_customaction";
				public static final String settings_custom = "settings_custom";
				public static final String settings_privacy = "settings_privacy";
				public static final String settings_general = "settings_general";
		}

		/**
		 * Keyed by id: a duplicate id replaces the earlier map entry while the list keeps both
		 * items, so get(id) returns the one added last.
		 */
		private final Map<String, Item> map = new HashMap<String, Item>();
		private final List<Item> list = new ArrayList<Item>();
		
		public SettingsMenu() {
		}

    public void add(Item item) {
				list.add(item);
        map.put(item.id, item);
    }

		/**
		 * Inserts at location and shifts later items along; a location past the list's size throws
		 * from the list before the map is updated.
		 */
		public void add(int location, Item item) {
				list.add(location, item);
        map.put(item.id, item);
		}

    public void add(String id, String content, ItemType type, Section section) {
				add(new Item(id,content,type,section));
    }

		public void add(int location, String id, String content, ItemType type, Section section) {
				add(location,new Item(id,content,type,section));
		}

    /**
     * Shorthand that always adds a cell row.
     */
    public void add(String id, String content, Section section) {
				add(id,content,ItemType.cell,section);
    }

		public List<Item> cells() {
				return list(ItemType.cell);
		}

		public void clear() {
				list.clear();
				map.clear();
		}

		/**
		 * Returns null past the end, e.g. index 3 on a three-item menu; a negative index still
		 * throws from the list.
		 */
		public Item get(int index) {
				return list.size() > index ? list.get(index) : null;
		}

    public Item get(String id) {
        return map.get(id);
    }

		/**
		 * Returns the backing list itself, so changes made through it skip the map.
		 */
		public List<Item> list() {
				return list;
		}

		/**
		 * Builds a new list on each call and keeps the original order.
		 */
		public List<Item> list(ItemType type) {
				List<Item> items = new ArrayList<Item>();
				for (Item item : list) {
						if (item.type.equals(type)) {
								items.add(item);
						}
				}
				return items;
		}

		public int size() {
				return list.size();
		}

	public static class Item {

		public final String id;
		public final String content;
		public final ItemType type;
		public final Section section;
		
		public Item(String id, String content, ItemType type,Section section) {
				this.id = id;
				this.content = content;
				this.type = type;
				this.section = section;
		}

        @Override
        public String toString() {
            // ArrayAdapter shows each row's toString, so the content text becomes the row label.
            return content;
        }
    }
    
}
