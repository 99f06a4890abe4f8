package app.home;

import java.util.Collections;
import java.util.List;

public final class ConfigState {
        public boolean locked, enabled, dirty;
        public String label = "";
        public List pendingItems = Collections.emptyList();
        /**
         * Always exactly ten slots, each filled by the constructor, so no slot is ever null.
         */
        public final ProfileConfig[] slots = new ProfileConfig[10]; public int count;
        public int activeSlot = -1;
        public WidgetSpec schedule;
        public int offset;
        public List items = Collections.emptyList();
        public ConfigState() {
            // Text fields start as empty strings rather than null. The date fields get fixed
            // defaults.
            for (int i = 0; i < slots.length; i++) {
                ProfileConfig slot = new ProfileConfig();
                slot.title = "";
                slot.subtitle = "";
                slot.action = "";
                slot.target = "";
                slot.note = "";
                slot.kind = SlotKind.DEFAULT;
                slot.position = -1;
                slot.enabled = true;
                slot.year = 2026;
                slot.month = 11;
                slot.day = 11;
                slots[i] = slot;
            }
        }
    }
