package com.garretro.takeandjam;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class ExchangeWire {
  private static final Set<String> ROOT_FIELDS = Set.of("format", "schemaVersion", "projects", "collections", "audioHashes", "scoreHashes", "phraseHashes", "tags", "aiWorksCollectionID", "pocketBandFiles");
  private ExchangeWire() {}
  static boolean version(Map<String,Object> value, int expected) { Object v = value==null?null:value.get("schemaVersion"); return v instanceof Number number && number.doubleValue()==expected; }
  static String uuid(String value) { if (value==null || !value.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) throw new IllegalArgumentException("Invalid portable UUID"); return value.toLowerCase(Locale.ROOT); }
  static long appleMillis(double seconds) { if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Invalid date"); return Math.round((seconds + 978307200.0) * 1_000.0); }
  static double appleSeconds(long millis) { return millis / 1_000.0 - 978307200.0; }
  static Map<String,String> hashPairs(Object raw) { var result = new LinkedHashMap<String,String>(); List<Object> values = PackJson.list(raw); if (values == null || values.size() % 2 != 0) throw new IllegalArgumentException("Invalid UUID hash pairs"); for (int index = 0; index < values.size(); index += 2) { if (!(values.get(index) instanceof String key) || !(values.get(index + 1) instanceof String hash) || !hash.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid UUID hash pair"); if (result.put(uuid(key), hash) != null) throw new IllegalArgumentException("Duplicate UUID hash key"); } return result; }
  static List<Object> pairs(Map<String,String> hashes) { var values = new ArrayList<Object>(); for (var entry : hashes.entrySet()) { values.add(uuid(entry.getKey())); values.add(entry.getValue()); } return values; }
  static Map<String,Object> copy(Map<String,Object> value) { try { Object parsed = PackJson.parse(PackJson.write(value)); return PackJson.map(parsed); } catch (Exception error) { throw new IllegalArgumentException(error); } }

  /** Merges the file's fields over its stored "exchangeWire" envelope, dropping internal session keys. */
  static Map<String,Object> pocketBandFileEnvelope(Map<String,Object> file) {
    var envelope = file.get("exchangeWire") == null ? new LinkedHashMap<String,Object>() : copy(PackJson.map(file.get("exchangeWire")));
    var typed = copy(file);
    for (String field : List.of("exchangeWire", "sourceProjectID",
        "sessionGeneration", "exchangeSessionGeneration", "exchangePendingSession")) {
      typed.remove(field);
      envelope.remove(field);
    }
    envelope.putAll(typed);
    return envelope;
  }

  /** Copies the document's non-root keys onto the canonical copy; document values win, nested maps are merged. */
  static Map<String,Object> preservingRootExtensions(Map<String,Object> document, Map<String,Object> canonical) {
    var result = copy(canonical);
    if (document != null) for (var entry : copy(document).entrySet())
      if (!ROOT_FIELDS.contains(entry.getKey()))
        result.put(entry.getKey(), retainingUnknown(entry.getValue(), result.get(entry.getKey())));
    return result;
  }
  private static Object retainingUnknown(Object source, Object preserved) {
    if (!(source instanceof Map) || !(preserved instanceof Map)) return source;
    var result = PackJson.map(preserved);
    for (var entry : PackJson.map(source).entrySet()) result.put(entry.getKey(), retainingUnknown(entry.getValue(), result.get(entry.getKey())));
    return result;
  }

  /** Removes the given keys where they are absent or null. */
  static void omitNullFields(Map<String,Object> object, String... fields) {
    for (String field : fields) if (object.get(field) == null) object.remove(field);
  }

  /** Drops null optional fields of a project and of its Jam. */
  static void normalizeProjectOptionals(Map<String,Object> project) {
    omitNullFields(project, "lastOpenedAt", "lastActivityAt", "audioID", "scoreID", "original", "jam",
        "sourceProjectID", "sheetKey");
    Map<String,Object> jam = PackJson.map(project.get("jam"));
    if (jam != null) normalizeJamOptionals(jam);
  }
  static void normalizeJamOptionals(Map<String,Object> jam) {
    omitNullFields(jam, "originalID", "scoreSourceID", "mixLevels", "originalPlaybackEnabled",
        "performerPreferenceVersion", "monitorMicrophone");
    Map<String,Object> draft = PackJson.map(jam.get("scoreDraft"));
    if (draft != null) omitNullFields(draft, "image", "displayChoice");
  }

  /** Deterministic JSON: sorted keys, escaped slashes, 17-digit numbers. */
  static String foundationJSON(Object value) {
    if (value == null) return "null";
    if (value instanceof String string) {
      String json = new String(PackJson.write(string), StandardCharsets.UTF_8);
      return json.replace("/", "\\/").replace("\\u0008", "\\b").replace("\\u000c", "\\f");
    }
    if (value instanceof Boolean) return value.toString();
    if (value instanceof Double number) {
      double parsed = number;
      if (!Double.isFinite(parsed)) throw new IllegalArgumentException("Non-finite JSON number");
      if (parsed == 0.0) return Double.doubleToRawLongBits(parsed) < 0 ? "-0" : "0";
      BigDecimal exact = new BigDecimal(parsed)
          .round(new MathContext(17, RoundingMode.HALF_EVEN))
          .stripTrailingZeros();
      int exponent = exact.precision() - exact.scale() - 1;
      if (exponent >= -4 && exponent < 17) return exact.toPlainString();
      String mantissa = exact.movePointLeft(exponent).toPlainString();
      return mantissa + "e" + (exponent < 0 ? "-" : "+")
          + String.format(Locale.ROOT, "%02d", Math.abs(exponent));
    }
    if (value instanceof Number) return value.toString();
    if (value instanceof List<?> items) {
      var encoded = new ArrayList<String>(); for (Object item : items) encoded.add(foundationJSON(item));
      return "[" + String.join(",", encoded) + "]";
    }
    if (value instanceof Map) {
      var pairs = new ArrayList<String>(); var map = PackJson.map(value);
      for (String key : new TreeSet<>(map.keySet())) pairs.add(foundationJSON(key) + ":" + foundationJSON(map.get(key)));
      return "{" + String.join(",", pairs) + "}";
    }
    throw new IllegalArgumentException("Unsupported JSON value");
  }

  /** Hash of a MusicPattern without its identity fields, with upper-case element IDs. */
  static String phraseHash(Map<String,Object> raw) {
    if (!version(raw, 2)) throw new IllegalArgumentException("Unsupported MusicPattern version");
    var value = copy(raw); for (String field : new String[]{"id", "sourceRecordingRef", "conversionNotice"}) value.remove(field);
    for (String field : new String[]{"notes", "chords", "drumHits"}) {
      List<Object> items = PackJson.list(value.get(field)); if (items == null) continue;
      for (Object element : items) { Map<String,Object> item = PackJson.map(element);
        if (item != null && item.get("id") != null) item.put("id", uuid(PackJson.str(item,"id")).toUpperCase(Locale.ROOT)); }
    }
    return PackModel.Hash.sha256(foundationJSON(value).getBytes(StandardCharsets.UTF_8));
  }

  private static int whole(Map<String,Object> source, String key) {
    Object value = source == null ? null : source.get(key);
    if (value instanceof Number number && Double.isFinite(number.doubleValue()) &&
        number.doubleValue() == number.intValue()) return number.intValue();
    throw new IllegalArgumentException("Invalid integer " + key);
  }
  private static void validateJam(Map<String,Object> jam) {
    double bpm = PackJson.dbl(jam, "quarterBpm", 0.0);
    if (!Double.isFinite(bpm) || bpm < 30 || bpm > 300) throw new IllegalArgumentException("Invalid Jam tempo");
    Map<String,Object> meter = PackJson.map(jam.get("meter")); int numerator = whole(meter, "numerator"); int denominator = whole(meter, "denominator");
    if (!(denominator == 4 && numerator >= 2 && numerator <= 4) && !(denominator == 8 && numerator == 6)) throw new IllegalArgumentException("Unsupported Jam meter");
    Map<String,Object> arrangement = PackJson.map(jam.get("arrangement")); int totalBars = whole(arrangement, "totalBars"); List<Object> tracks = arrangement == null ? null : PackJson.list(arrangement.get("tracks"));
    if (totalBars < 1 || totalBars > 512 || tracks == null || tracks.size() > 6) throw new IllegalArgumentException("Invalid Jam arrangement");
    var roles = new HashSet<String>(); var blockIDs = new HashSet<String>();
    for (Object raw : tracks) {
      Map<String,Object> track = PackJson.map(raw); String role = track == null ? null : PackJson.str(track,"role");
      if (role == null || !List.of("melody", "guitar", "drums", "bass", "other", "recording").contains(role) || !roles.add(role)) throw new IllegalArgumentException("Invalid Jam lane");
      List<Object> blocks = PackJson.list(track.get("blocks")); if (blocks == null || blocks.size() > 2048) throw new IllegalArgumentException("Invalid Jam blocks");
      var ranges = new ArrayList<int[]>();
      for (Object blockRaw : blocks) { Map<String,Object> block = PackJson.map(blockRaw);
        if (block == null || !blockIDs.add(uuid(PackJson.str(block,"id")))) throw new IllegalArgumentException("Invalid block identity");
        uuid(PackJson.str(block,"patternID")); int start = whole(block,"startBar"); int end = whole(block,"endBar");
        if (start < 0 || end <= start || end > totalBars) throw new IllegalArgumentException("Invalid block range"); ranges.add(new int[]{start,end}); }
      ranges.sort(Comparator.comparingInt(range -> range[0])); int previous = 0;
      for (int[] range : ranges) { if (range[0] < previous) throw new IllegalArgumentException("Overlapping blocks"); previous = range[1]; }
    }
    for (String key : new String[]{"originalID", "scoreSourceID"}) if (jam.get(key) != null) uuid(PackJson.str(jam, key));
    if (jam.get("sourceCalibrations") != null && PackJson.list(jam.get("sourceCalibrations")) == null) throw new IllegalArgumentException("Invalid source calibrations");
  }

  // Checks a project library document: version, hash pairs, unique IDs,
  // Jam documents and that collections only reference known projects.
  static void validateGraph(Map<String,Object> graph) {
    if (graph==null || !"taj.project-library".equals(graph.get("format")) || !version(graph,2)) throw new IllegalArgumentException("Unsupported project library version");
    for (String key:new String[]{"audioHashes","scoreHashes","phraseHashes"}) hashPairs(graph.get(key));
    var projects=new HashSet<String>(); var collections=new HashSet<String>();
    List<Object> rawProjects=PackJson.list(graph.get("projects")), rawCollections=PackJson.list(graph.get("collections"));
    if(rawProjects==null||rawCollections==null) throw new IllegalArgumentException("Invalid graph");
    for(Object raw:rawProjects){Map<String,Object> project=PackJson.map(raw); if(project==null||!projects.add(uuid(PackJson.str(project,"id")))||PackJson.str(project,"title","").trim().isEmpty()) throw new IllegalArgumentException("Invalid project identity"); if(project.get("jam")!=null){Map<String,Object> jam=PackJson.map(project.get("jam")); if(jam==null) throw new IllegalArgumentException("Invalid Jam document"); validateJam(jam);}}
    if(graph.get("pocketBandFiles")!=null){List<Object> files=PackJson.list(graph.get("pocketBandFiles")); if(files==null) throw new IllegalArgumentException("Invalid Pocket Band files"); var pocketIds=new HashSet<String>(); for(Object raw:files){Map<String,Object> file=PackJson.map(raw); if(file==null||!pocketIds.add(uuid(PackJson.str(file,"id")))||PackJson.str(file,"name","").trim().isEmpty()) throw new IllegalArgumentException("Invalid Pocket Band file"); Map<String,Object> session=PackJson.map(file.get("session")); if(session==null) throw new IllegalArgumentException("Invalid Pocket Band session"); validateJam(session);}}
    for(Object raw:rawCollections){Map<String,Object> collection=PackJson.map(raw); if(collection==null||!collections.add(uuid(PackJson.str(collection,"id")))||PackJson.str(collection,"name","").trim().isEmpty()||PackJson.list(collection.get("projectIDs"))==null) throw new IllegalArgumentException("Invalid collection"); var members=new HashSet<String>(); for(Object member:PackJson.list(collection.get("projectIDs"))) if(!(member instanceof String id)||!projects.contains(uuid(id))||!members.add(uuid(id))) throw new IllegalArgumentException("Invalid collection member");}
    if(graph.get("aiWorksCollectionID")!=null&&!collections.contains(uuid(PackJson.str(graph,"aiWorksCollectionID")))) throw new IllegalArgumentException("Invalid AI collection identity");
  }
}
