/*
 * Turns the flat row list into a Summary. Rows inside [sinceMs, untilMs] are grouped by app and
 * then by conversation id. Each conversation gets a count, its last post time, an average text
 * length and a median reply latency. Conversations are ranked within their app, and apps by
 * message count. Every conversation with at least one reply becomes a Person in a single ranking
 * across all apps. Both lists are capped by the caller's limits.
 */
package app.velvotix.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds the per-app, per-conversation summary and the reply-speed ranking
 *  from stored rows. */
final class NotifyBriefSummary {
  private NotifyBriefSummary() { }

  static final class Row {
    String pkg = "", convId = "";
    long postedAt;
    int titleLen, textLen;
    String title;            // null when no text is stored
    long respondedAt;        // 0 = not responded yet
    boolean isConversationStyle;
  }

  /**
   * A replied-to conversation copied out for the cross-app reply-speed ranking.
   */
  static final class Person {
    String convId, label, pkg;
    int count, responded;
    long medianResponseMs;
    int index;   // 1-based within the app
    int rank;    // 1-based overall rank by reply speed
  }
  static final class Conv {
    String convId, label;
    int count, responded, index;
    /**
     * medianResponseMs stays -1 when the conversation has no usable reply.
     */
    long lastAt, avgTextLen, medianResponseMs = -1;
  }
  static final class AppSum {
    String pkg;
    int count, responded;
    List<Conv> conversations = new ArrayList<>();
  }
  static final class Summary {
    long sinceMs, untilMs;
    int total, conversations;
    List<AppSum> apps = new ArrayList<>();
    List<Person> people = new ArrayList<>();
  }

  static Summary build(List<Row> rows, long sinceMs, long untilMs, int maxConvPerApp, int maxPeople) {
    Summary s = new Summary();
    s.sinceMs = sinceMs; s.untilMs = untilMs;
    Map<String, Map<String, List<Row>>> byApp = new LinkedHashMap<>();
    for (Row r : rows) {
      // Both bounds are inclusive, and `total` counts only rows inside the window.
      if (r.postedAt < sinceMs || r.postedAt > untilMs) continue;
      s.total++;
      // LinkedHashMaps keep first-seen order, which decides ties in the later stable sorts.
      byApp.computeIfAbsent(r.pkg, k -> new LinkedHashMap<>())
           .computeIfAbsent(r.convId, k -> new ArrayList<>()).add(r);
    }
    List<Person> allPeople = new ArrayList<>();
    for (Map.Entry<String, Map<String, List<Row>>> pe : byApp.entrySet()) {
      AppSum a = new AppSum();
      a.pkg = pe.getKey();
      List<Conv> convs = new ArrayList<>();
      for (Map.Entry<String, List<Row>> ce : pe.getValue().entrySet()) {
        Conv c = new Conv();
        c.convId = ce.getKey();
        List<Long> latencies = new ArrayList<>();
        long textSum = 0;
        for (Row r : ce.getValue()) {
          c.count++; c.lastAt = Math.max(c.lastAt, r.postedAt);
          textSum += r.textLen;
          // The label is the first non-empty title in row order, and stays null if no row kept
          // text.
          if (c.label == null && r.title != null && !r.title.isEmpty()) c.label = r.title;
          // Replies stamped before the post are ignored, so every latency is zero or more.
          if (r.respondedAt > 0 && r.respondedAt >= r.postedAt) {
            c.responded++; latencies.add(r.respondedAt - r.postedAt);
          }
        }
        // Integer division: text lengths 10, 11 and 12 give 33 / 3 = 11.
        c.avgTextLen = c.count == 0 ? 0 : textSum / c.count;
        c.medianResponseMs = median(latencies);
        a.count += c.count; a.responded += c.responded;
        convs.add(c);
      }
      // Most messages first; at equal counts the conversation with the latest post comes first.
      Collections.sort(convs, new Comparator<Conv>() {
        public int compare(Conv x, Conv y) {
          if (x.count != y.count) return y.count - x.count;
          return Long.compare(y.lastAt, x.lastAt);
        }
      });
      for (int i = 0; i < convs.size(); i++) convs.get(i).index = i + 1;
      // Counts every conversation before the per-app cap is applied.
      s.conversations += convs.size();
      // people for the ranked rollup: every conversation that was replied to
      for (Conv c : convs) {
        if (c.responded > 0) {
          Person p = new Person();
          p.pkg = a.pkg; p.convId = c.convId; p.label = c.label; p.index = c.index;
          p.count = c.count; p.responded = c.responded; p.medianResponseMs = c.medianResponseMs;
          allPeople.add(p);
        }
      }
      // People were gathered above, before this cut, so the ranking can include conversations
      // missing from the app's list.
      if (convs.size() > maxConvPerApp) convs = new ArrayList<>(convs.subList(0, maxConvPerApp));
      a.conversations = convs;
      s.apps.add(a);
    }
    // Collections.sort is stable, so apps with equal counts keep first-seen order.
    Collections.sort(s.apps, new Comparator<AppSum>() {
      public int compare(AppSum x, AppSum y) { return y.count - x.count; }
    });
    // ranked rollup: ≥2 replies sorts ahead of singles, faster reply first.
    // Ties: more replies, then more messages.
    Collections.sort(allPeople, new Comparator<Person>() {
      public int compare(Person x, Person y) {
        boolean xm = x.responded >= 2, ym = y.responded >= 2;
        // A Person with 2 replies sorts ahead of one with 1 reply even if the single reply was
        // faster; ranked people always have a median of at least 0.
        if (xm != ym) return (ym ? 1 : 0) - (xm ? 1 : 0);
        if (x.medianResponseMs != y.medianResponseMs) return Long.compare(x.medianResponseMs, y.medianResponseMs);
        if (x.responded != y.responded) return y.responded - x.responded;
        return y.count - x.count;
      }
    });
    // Ranks are 1-based and only the first maxPeople are kept.
    for (int i = 0; i < allPeople.size() && i < maxPeople; i++) {
      Person p = allPeople.get(i); p.rank = i + 1;
      s.people.add(p);
    }
    return s;
  }

  /** Median in ms, or -1 when no reply was recorded. */
  static long median(List<Long> values) {
    if (values.isEmpty()) return -1;
    List<Long> v = new ArrayList<>(values);
    Collections.sort(v);
    int n = v.size();
    // Even counts average the middle pair: [100, 300] gives 200, and [100, 200, 900] gives 200.
    return n % 2 == 1 ? v.get(n / 2) : (v.get(n / 2 - 1) + v.get(n / 2)) / 2;
  }
}
