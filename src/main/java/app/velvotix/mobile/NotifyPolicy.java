/*
 * Decides which apps the brief may observe and at what level: "off", "counts" or "text". A package
 * is hard-denied by an exact id, by a whole name segment, or by a substring anywhere in the
 * lower-cased name. A hard-denied app is "off" at both the default and the effective level.
 * looksLikeOtp flags code-like notifications. conversationId, clampRetentionHours, truncate and
 * sha1Hex are the helpers that the store and callers use for ids, retention and text limits.
 */
package app.velvotix.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Deny-list, default levels and OTP detection for the Notification Brief.
 *  The brief keeps counts and metadata only unless the user explicitly chose
 *  a richer level per app. */
final class NotifyPolicy {
  /**
   * The only level strings accepted by setChosen and effectiveLevel; any other string falls back
   * to the default.
   */
  static final String LEVEL_OFF = "off";
  static final String LEVEL_COUNTS = "counts";
  static final String LEVEL_TEXT = "text";

  /** Never observable. Exact ids, plus the package-name tokens and
   *  substrings below. */
  private static final Set<String> DENY_EXACT = new HashSet<>(Arrays.asList(
      "com.google.android.apps.authenticator2", "com.azure.authenticator",
      "com.microsoft.authenticator", "com.authy.authy", "com.duosecurity.duomobile",
      "org.fedorahosted.freeotp", "com.twofasapp", "com.lastpass.authenticator",
      "com.lastpass.lpandroid", "com.okta.android.auth", "com.beemdevelopment.aegis",
      "com.bitwarden.authenticator", "com.x8bit.bitwarden", "com.agilebits.onepassword",
      "com.yubico.yubioath",
      "com.google.android.apps.walletnfcrel", "com.google.android.apps.wallet",
      "com.samsung.android.spay", "com.samsung.android.samsungpay",
      "com.paypal.android.p2pmobile", "com.venmo", "com.squareup.cash",
      "com.coinbase.android", "com.binance.dev", "com.robinhood.android",
      "com.wealthsimple.trade",
      "com.google.android.apps.healthdata", "com.google.android.apps.fitness",
      "com.samsung.android.shealth", "com.sec.android.app.shealth",
      "com.fitbit.FitbitMobile", "com.google.android.apps.chromecast.app.health",
      "com.google.android.gms", "com.android.systemui", "android",
      "app.velvotix.mobile"));

  /**
   * Matched only against whole name segments split on '.' and '-', so "td" denies "com.td.app" but
   * not "com.tdapp".
   */
  private static final Set<String> DENY_TOKENS = new HashSet<>(Arrays.asList(
      // banks / cards / transfers
      "td", "rbc", "bmo", "cibc", "tangerine", "simplii", "desjardins", "atb",
      "servus", "koho", "eqbank", "chase", "wellsfargo", "bofa", "capitalone",
      "citi", "usbank", "pnc", "ally", "hsbc", "barclays", "monzo", "revolut",
      "n26", "wise", "transferwise", "interac", "amex", "americanexpress",
      "visa", "mastercard", "venmo", "paypal", "coinbase", "binance", "kraken",
      "robinhood", "wealthsimple", "questrade",
      // auth / health
      "authenticator", "authy", "otp", "totp", "2fa", "mfa", "mychart",
      "shealth", "fitbit", "ouraring", "whoop", "garmin",
      // password managers
      "bitwarden", "onepassword", "lastpass", "keepass", "dashlane",
      "nordpass", "proton_pass"));

  /**
   * Matched anywhere in the lower-cased name: "com.example.mybanking" is denied through "bank".
   */
  private static final String[] DENY_SUBSTRINGS = {
      "bank", "banking", "wallet", "crypto", "bitcoin",
      "health", "medical", "medic", "pharma", "clinic", "doctor",
      "patient", "telehealth", "authenticator", "password", "passkey",
      "twofactor", "2fa", "creditcard", "mortgage", "payroll", "insurance",
      "taxes", "turbotax"
  };

  /**
   * Compared with the lower-cased package name, so only exact ids count as messaging.
   */
  private static final Set<String> MESSAGING = new HashSet<>(Arrays.asList(
      "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
      "org.telegram.messenger.web", "org.thoughtcrime.securesms",
      "com.facebook.orca", "com.discord", "com.slack", "com.microsoft.teams",
      "com.google.android.apps.messaging", "com.samsung.android.messaging",
      "com.android.mms", "com.google.android.apps.dynamite", "com.snapchat.android",
      "com.viber.voip", "jp.naver.line.android", "com.skype.raider",
      "com.skype.m2", "im.vector.app", "com.beeper.android", "com.textra",
      "com.kik.android", "com.imo.android.imoim", "us.zoom.videomeetings",
      "com.facebook.mlite"));

  private static final Set<String> EMAIL = new HashSet<>(Arrays.asList(
      "com.google.android.gm", "com.google.android.gm.lite",
      "com.microsoft.office.outlook", "com.yahoo.mobile.client.android.mail",
      "ch.protonmail.android", "com.fastmail.mail", "com.samsung.android.email.provider",
      "com.android.email", "com.my.mail", "com.readdle.spark", "com.tutao.tutanota",
      "org.kman.aquamail", "me.bluemail.mail", "com.superhuman.mail"));

  private NotifyPolicy() { }

  /**
   * A null or empty package counts as denied. DENY_EXACT is checked with the name as given and in
   * lower case, because entries such as "com.fitbit.FitbitMobile" contain capitals.
   */
  static boolean isHardDenied(String pkg) {
    if (pkg == null || pkg.isEmpty()) return true;
    String lower = pkg.toLowerCase(Locale.ROOT);
    if (DENY_EXACT.contains(pkg) || DENY_EXACT.contains(lower)) return true;
    for (String token : lower.split("[.\\-]")) {
      if (DENY_TOKENS.contains(token)) return true;
    }
    for (String sub : DENY_SUBSTRINGS) {
      if (lower.contains(sub)) return true;
    }
    return false;
  }

  /** Category by package name: "messaging", "email" or "other". */
  static String categoryByName(String pkg) {
    // A null package is treated as "other".
    if (pkg == null) return "other";
    String lower = pkg.toLowerCase(Locale.ROOT);
    if (MESSAGING.contains(lower)) return "messaging";
    if (EMAIL.contains(lower)) return "email";
    return "other";
  }

  /**
   * Messaging and email apps default to counts. "Other" apps default to off
   * unless the caller flags them as messaging-styled, which gives counts.
   */
  static String defaultLevel(String pkg, boolean isOtherMessagingStyled) {
    // Hard-denied apps are "off", messaging and email apps are "counts", and other apps are "off"
    // unless the caller flags them as messaging-styled.
    if (isHardDenied(pkg)) return LEVEL_OFF;
    String cat = categoryByName(pkg);
    if (!"other".equals(cat)) return LEVEL_COUNTS;
    if (isOtherMessagingStyled) return LEVEL_COUNTS;
    return LEVEL_OFF;
  }

  /** Effective level = deny-list floor ∩ user choice (a hard-denied app is
   *  never observable regardless of what settings say). */
  static String effectiveLevel(String pkg, String chosen, boolean isOtherMessagingStyled) {
    // The deny-list is checked before the user's choice, so a stored "text" for a denied app has
    // no effect; an unknown or null choice uses defaultLevel.
    if (isHardDenied(pkg)) return LEVEL_OFF;
    if (LEVEL_OFF.equals(chosen) || LEVEL_COUNTS.equals(chosen) || LEVEL_TEXT.equals(chosen)) {
      return chosen;
    }
    return defaultLevel(pkg, isOtherMessagingStyled);
  }

  /**
   * 4 to 8 digits, each optionally followed by one space or hyphen, with no digit on either side:
   * "123 456" matches, "123" and a 9-digit run do not.
   */
  private static final Pattern DIGITS_RUN = Pattern.compile("(?<![\\d])(\\d[ -]?){4,8}(?![\\d])");
  /**
   * A whole string that is only a code, with an optional letter and hyphen before it and
   * punctuation around it: "G-123456" and "(4821)" match.
   */
  private static final Pattern ONLY_CODE = Pattern.compile("^\\W*[A-Za-z]?-?\\d{4,8}\\W*$");
  /**
   * Case-insensitive whole words, including French and Spanish forms, plus "expire in" or "expires
   * in".
   */
  private static final Pattern CODE_WORDS = Pattern.compile(
      "(?i)\\b(code|otp|passcode|pass code|verification|verify|security|one[- ]time|"
      + "pin|password|2fa|two[- ]factor|login|log in|sign[- ]?in|confirm|authenticat\\w*|"
      + "mot de passe|v\\u00e9rification|verification|c\\u00f3digo|codigo|token|expires? in)\\b");

  /**
   * True when the title or text is just a code, or when a 4-8 digit run
   * appears together with code-related wording.
   */
  static boolean looksLikeOtp(String title, String text) {
    String t = title == null ? "" : title;
    String x = text == null ? "" : text;
    String all = t + " " + x;
    // A notification with neither title nor text is never flagged.
    if (all.trim().isEmpty()) return false;
    // only-code forms
    if (ONLY_CODE.matcher(x.trim()).matches()) return true;
    if (ONLY_CODE.matcher(t.trim()).matches()) return true;
    // digits presented with code-context wording
    if (DIGITS_RUN.matcher(all).find() && CODE_WORDS.matcher(all).find()) return true;
    return false;
  }

  /** Salted HMAC of package and title, first 6 bytes as hex: the same title
   *  on the same app maps together without storing the raw name. */
  static String conversationId(byte[] salt, String pkg, String title) {
    // The same salt, package and title always give the same id, while a different salt gives
    // unrelated ids.
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(salt, "HmacSHA256"));
      byte[] d = mac.doFinal(((pkg == null ? "" : pkg) + "|" + (title == null ? "" : title))
          .getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      // Six bytes give a 12-character lower-case hex id.
      for (int i = 0; i < 6; i++) sb.append(String.format(Locale.ROOT, "%02x", d[i] & 0xff));
      return sb.toString();
    } catch (Exception e) {
      // Every failure returns this one constant, so all such rows share a single conversation id.
      return "000000000000";
    }
  }

  static int clampRetentionHours(int h) {
    // Zero or negative hours fall back to 24; 500 becomes 168, and 5 stays 5.
    if (h <= 0) return 24;
    return Math.max(1, Math.min(168, h));
  }

  static String truncate(String s, int max) {
    if (s == null) return "";
    // Cuts by UTF-16 char count, so a cut can split a surrogate pair; null becomes "".
    return s.length() <= max ? s : s.substring(0, max);
  }

  /** SHA-1 hex of a string, or "" on failure. */
  static String sha1Hex(String pkg) {
    // Returns 40 lower-case hex characters. A null argument throws inside the try block, so the
    // method returns "".
    try {
      byte[] d = MessageDigest.getInstance("SHA-1")
          .digest(pkg.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return sb.toString();
    } catch (Exception e) {
      return "";
    }
  }
}
