/*
 * Mutable holder of editing state: flags, a label, item lists, a schedule and ten preset slots.
 * The constructor fills every slot with a default CardData, so each slot starts non-null with
 * empty strings and port -1.
 */
package app.home;

import java.util.Collections;
import java.util.List;

public final class ConfigState {
        public boolean locked, enabled, dirty;
        public String label = "";
        public List pendingItems = Collections.emptyList();
        /**
         * count is a separate field, not derived from slots.length, which stays fixed at ten.
         */
        public final CardData[] slots = new CardData[10]; public int count;
        public int activeSlot = -1;
        public WidgetSpec schedule;
        public int offset;
        public List items = Collections.emptyList();
        public ConfigState() {
            for (int i = 0; i < slots.length; i++) {
                CardData slot = new CardData();
                slot.title = "";
                slot.uuid = "";
                slot.host = "";
                slot.password = "";
                slot.path = "";
                slot.secure = false;
                slot.port = -1;
                slot.enabled = true;
                slot.lastUsed = 2026;
                slot.timeout = 11;
                slot.retries = 11;
                slots[i] = slot;
            }
        }
    }
