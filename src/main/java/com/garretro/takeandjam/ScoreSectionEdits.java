/*
 * Edits the sections of a score held as JSON, where each section covers measures from its start up
 * to its end and sits beside its neighbours. addRange proposes a range to edit, and apply either
 * moves an existing section's bounds or splits a section to carve out a new one. When a section is
 * split, its entries in the "order" array are split to match.
 */
package com.garretro.takeandjam;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoreSectionEdits {
    private ScoreSectionEdits() {}

    /**
     * Every validation failure in apply uses this one exception, so callers see the same message
     * for any rejected input.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("请检查名称与小节范围");
    }

    /**
     * Scans from the last section back and returns the first one spanning at least two measures,
     * minus its first measure; for example start 4, end 8 gives {5, 8}. Returns null if there is
     * no sections array or no such section.
     */
    static int[] addRange(JSONObject score) {
        JSONArray sections = score.optJSONArray("sections");
        if (sections == null) return null;
        for (int i = sections.length() - 1; i >= 0; i--) {
            JSONObject section = sections.optJSONObject(i);
            if (section == null) continue;
            int start = section.optInt("start");
            int end = section.optInt("end");
            if (end - start > 1) return new int[]{start + 1, end};
        }
        return null;
    }

    static JSONObject apply(JSONObject score, String sectionId, String name, int start, int end, int measureCount) throws JSONException {
        if (sectionId == null || sectionId.trim().isEmpty() || name == null || name.isEmpty() || start < 0 || end <= start || end > measureCount) throw invalid();
        // Round-trips through a string to get a deep copy, so a failure below leaves the caller's
        // score untouched.
        JSONObject edited = new JSONObject(score.toString());
        JSONArray sections = edited.getJSONArray("sections");
        int exact = -1;
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getString("id").equals(sectionId)) {
                exact = i;
                break;
            }
        }
        // Existing section: move its bounds and shift the neighbouring sections to match.
        if (exact >= 0) {
            int last = sections.length() - 1;
            // The first section must stay at 0 and the last must end at measureCount. Each
            // neighbour must keep at least one measure, so start must exceed the previous
            // section's start and end must stay below the next section's end.
            if (exact == 0 && start != 0 || exact == last && end != measureCount
                    || exact > 0 && start <= sections.getJSONObject(exact - 1).getInt("start")
                    || exact < last && end >= sections.getJSONObject(exact + 1).getInt("end")) {
                throw invalid();
            }
            sections.getJSONObject(exact).put("name", name).put("start", start).put("end", end);
            // Moving the neighbours' shared edges keeps the sections contiguous, with no gap or
            // overlap.
            if (exact > 0) sections.getJSONObject(exact - 1).put("end", start);
            if (exact < last) sections.getJSONObject(exact + 1).put("start", end);
            return edited;
        }
        // New section: split the section that contains the range.
        int index = -1;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject candidate = sections.getJSONObject(i);
            // The first section that covers the whole range is split; a range crossing a section
            // boundary matches none and is rejected.
            if (candidate.getInt("start") <= start && candidate.getInt("end") >= end) {
                index = i;
                break;
            }
        }
        if (index < 0) throw invalid();
        JSONObject original = sections.getJSONObject(index);
        int originalStart = original.getInt("start");
        int originalEnd = original.getInt("end");
        // A range equal to the whole section would leave nothing to split.
        if (start == originalStart && end == originalEnd) throw invalid();
        String originalId = original.getString("id");
        boolean startsInside = start > originalStart;
        ArrayList<JSONObject> replacements = new ArrayList<>();
        if (startsInside) replacements.add(new JSONObject(original.toString()).put("end", start));
        replacements.add(new JSONObject(original.toString()).put("id", sectionId).put("name", name).put("start", start).put("end", end));
        if (end < originalEnd) {
            JSONObject tail = new JSONObject(original.toString()).put("start", end);
            // The original id stays with the first piece: the head if there is one, otherwise the
            // tail. A tail after a head gets a fresh id; for A[0,8] split by B[2,5], the result is
            // A[0,2], B[2,5] and a new id for [5,8].
            if (startsInside) tail.put("id", UUID.randomUUID().toString());
            replacements.add(tail);
        }
        JSONArray replacedSections = new JSONArray();
        for (int i = 0; i < sections.length(); i++) {
            if (i == index) {
                for (JSONObject replacement : replacements) replacedSections.put(replacement);
            } else {
                replacedSections.put(sections.get(i));
            }
        }
        // Each play-order entry of the split section becomes one entry per resulting piece.
        JSONArray orders = edited.getJSONArray("order");
        JSONArray replacedOrders = new JSONArray();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (!order.getString("section").equals(originalId)) {
                replacedOrders.put(order);
                continue;
            }
            for (int j = 0; j < replacements.size(); j++) {
                // The first copy keeps the entry's own id and later copies get fresh ones, so an
                // order entry for A in the example becomes three entries in section order.
                JSONObject replacement = new JSONObject(order.toString()).put("section", replacements.get(j).getString("id"));
                if (j > 0) replacement.put("id", UUID.randomUUID().toString());
                replacedOrders.put(replacement);
            }
        }
        return edited.put("sections", replacedSections).put("order", replacedOrders);
    }
}
