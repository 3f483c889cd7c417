/*
 * Runs ad loading and showing for numbered positions. init posts device data and onInitReply
 * stores thresholds, bid settings and keys, after which applyConfig splits each position's codes
 * into a waterfall (posConfigs) and bid codes (posCodes). preloadAd fills preloadQueues through
 * loadPreloaded, preloadWith, dispatchBid and preloadCandidate, while recordPreloadStart,
 * markPreloadOk and takePreload keep the entries and the in-flight preloadCounts in step.
 * playEntry and doPlay play a ready entry or load one, then chain reportBegin, playCandidate and
 * reportEnd through callbacks. Positions with a ThresholdConfig choose by price, the others by
 * order and weight. All flows share the public fields below without synchronization.
 */
package com.android.col.buzz;

import android.content.Context;
import android.text.TextUtils;

import com.sf.flat.da.IDAManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaController {
    /**
     * Single shared instance, built eagerly. Every field below is public and is read and written
     * by the callbacks of this class, so all flows share one state.
     */
    public static DaController instance = new DaController();
    /**
     * Set from "v5" and "c5" of an OK idl reply, and only when "v5" is non-empty. requestIdl sends
     * idlVersion back with each request, and the idl callback receives the last stored c5 object.
     */
    public String idlVersion;
    public JSONObject idlConfig;
    /**
     * Gateway to the SDK layer and the property store. The constructor leaves it null, so it must
     * be assigned before init or before any other method that reads props, preloads or plays.
     */
    public IDAManager sdkManager;
    /**
     * Persisted state: codes, positions, policies, prices and daily counters. loadConfig replaces
     * it in init, and saveConfig writes it back under "prop.da.config.v2".
     */
    public DaConfig config;
    /**
     * Bidding switch and per-aid price stats for aids 4 and 12. It is loaded from "prop.da.bid".
     * Each init reply clears its enabled flag, and a reply carrying c4.bid replaces the whole
     * object.
     */
    public BidConfig bidConfig;
    /**
     * Per-cid timestamps in seconds, set when an aid 4 load fails with the "102006" marker.
     * pickPreloadCandidate skips that cid until codeGapSec has passed. Persisted under
     * "prop.da.cfg4.v1".
     */
    public CdsConfig cdsConfig;
    /**
     * Price settings from the init reply's c0, shared by positions 3 and 4 through getThreshold.
     * When it is null, applyConfig also clears the stored prices.
     */
    public ThresholdConfig thresholdConfig;
    /**
     * Group id given to init. The internal candidate lookups in loadPreloaded, tryHigherEcpm and
     * updatePosPrice use it instead of a caller's group.
     */
    public int groupId;
    /**
     * Scale for the x, y, w and h params of type 10 codes, set by requestPlay for positions 8 and
     * 13. While it is 0, codes of type 10 or 12 can be neither preloaded nor played.
     */
    public double uiScale;
    /**
     * Replaced from the init reply only when the reply's acid is positive.
     */
    public int acid;
    public HashMap<Integer, PosConfig> posConfigs = new HashMap<>();
    public HashMap<Integer, PosCodes> posCodes = new HashMap<>();
    /**
     * minGap and maxCount come from the c1 block ("me" and "c"). For positions 3 and 4,
     * isCandidateOk and onPlayReply compare the stored naCount with maxCount and compare prices
     * with minGap.
     */
    public int minGap = 0;
    public int maxCount = 0;
    /**
     * Per-position price settings from c3, keyed by CodeInfo.mapType of the t keys. getThreshold
     * uses them for every position other than 3 and 4.
     */
    public HashMap<Integer, ThresholdConfig> thresholds = new HashMap<>();
    /**
     * Successful higher-price and bid loads per position. tryHigherEcpm stops once the count
     * reaches maxTryUp, and doPlay resets the played position to 0. Any position read here must
     * have an entry, because the Integer is unboxed.
     */
    public HashMap<Integer, Integer> tryCounts = new HashMap<>();
    public int lockTime;
    /**
     * initRunning is true from the init post until its reply arrives. initOk turns true on the
     * first OK reply and is never cleared in this class. playEntry refuses plays while the first
     * is set or while the second is not.
     */
    public boolean initRunning;
    public boolean initOk;
    /**
     * Read from "sys.prop.dv", or 2 when missing or not numeric. In price mode, positions above 4
     * offer only aid 1 codes unless this value is 20 or more.
     */
    public int deviceVer;
    /**
     * Time in ms until which a WAIT reply asked to hold off. Until then doPlay refuses with status
     * 11 and the remaining whole seconds.
     */
    public long busyUntil;
    /**
     * Bit flags from the init reply. Bits 1 and 2 allow success and failure logs, 4 limits logs to
     * types 5, 6, 8 and 9, and 0x20 strips their ex data. Bits 8 and 0x10 silence reportNaN for
     * positions up to 4 and above 4 respectively.
     */
    public int serverFlags;
    /**
     * Read from pc.sg. In collectCandidates, -1 keeps every ordered candidate, 0 drops them all,
     * and a positive n keeps one random pick from each window of n.
     */
    public int skipGroupSize;
    /**
     * Milliseconds from pc.mt, default 3000. Once a play's retries have run longer than this,
     * playCandidates skips the remaining ordered candidates.
     */
    public int playTimeout;
    /**
     * Cache mode is set when pc.m is 1. In this mode, a preloadAd call made while another run is
     * busy (cacheBusyPos above 0) is queued in cacheQueue. onPreloadStep resumes the queued calls
     * oldest first when that run's chain ends.
     */
    public boolean cacheEnabled;
    public int cacheBusyPos;
    public ArrayList<CacheEntry> cacheQueue;
    /**
     * Per-position limits. A load may start while in-flight loads stay below preloadMinCounts and
     * ready plus in-flight stay below preloadLimits (see canPreload). init sets positions 0 to 13
     * to 1, 1 and 0, and pc.p overrides the min and the limit.
     */
    public HashMap<Integer, Integer> preloadMinCounts;
    public HashMap<Integer, Integer> preloadLimits;
    public HashMap<Integer, Integer> preloadCounts;
    /**
     * Per-position list of loading (ready false) and loaded entries. It is kept sorted by price
     * descending in price mode and by order ascending otherwise.
     */
    public HashMap<Integer, ArrayList<PreloadEntry>> preloadQueues;
    /**
     * Maps a position to its play in progress. An entry with a null candidate marks a play whose
     * code is still loading. isPlaying clears entries older than 20 s.
     */
    public HashMap<Integer, PlayState> playStates;
    /**
     * Sequence for positions 3 and 4. nextSeq persists it under "prop.da.reward.S", so it keeps
     * growing across restarts.
     */
    public long rewardSeq;
    /**
     * Run counter used only in log tags. preloadAd bumps it unless its mode equals retryPosType,
     * and tryHigherEcpm bumps it each round.
     */
    public long sendSeq;
    /**
     * Value 1. It is passed as the preloadAd mode after a play, and as the price floor when a
     * banner refreshes itself.
     */
    public int defaultPreloadNum;
    /**
     * Mode value 2 marks a preloadAd call resumed from cacheQueue; such a call keeps the current
     * sendSeq.
     */
    public int retryPosType;
    /**
     * Optional per-position listeners. notifyPreload calls them after the per-call callback.
     */
    public HashMap<Integer, SimpleCallback> posCallbacks;
    /**
     * Timer that closes a shown banner after its "it" seconds. When it fires it sets showPending,
     * so the banner's next end step loads and shows a new banner instead of reporting to the
     * caller.
     */
    public PendingTask pendingHandler;
    public boolean showPending;
    /**
     * Per-aid id and key from c2, handed to doInitEx by initSdks.
     */
    public HashMap<Integer, AdKey> adKeys;
    /**
     * Callbacks from requestInit calls made while an init was running. They are invoked and
     * cleared when that init finishes.
     */
    public ArrayList<InitCallback> pendingInitCallbacks;
    /**
     * Positions 6, 8 and 9 requested through requestPlay. Only the head is preloading;
     * onPlayStartDone removes it and starts the next.
     */
    public ArrayList<Integer> pendingPlayQueue;
    /**
     * Last reportNaN time per up value, so each up value is reported at most once per 5 s.
     */
    public HashMap<Integer, Long> lastSendTimes;

    /**
     * Decides whether one more load may start. In price mode with at least one loaded entry,
     * another starts only when none is in flight; otherwise in-flight must be below
     * preloadMinCounts. Both cases also need loaded plus in-flight below preloadLimits. Example
     * with min 1 and limit 2: with nothing loaded or loading the result is true, and with one
     * loading it is false because 1 < 1 fails. pos must have entries in all three maps, as init
     * sets for 0 to 13.
     */
    public final boolean canPreload(int pos) {
        int loaded = countValidPreload(pos);
        ThresholdConfig threshold = getThreshold(pos);
        if (threshold != null && loaded > 0) {
            return preloadCounts.get(pos).intValue() == 0
                    && loaded + preloadCounts.get(pos).intValue() < preloadLimits.get(pos).intValue();
        }
        return preloadCounts.get(pos).intValue() < preloadMinCounts.get(pos).intValue()
                && loaded + preloadCounts.get(pos).intValue() < preloadLimits.get(pos).intValue();
    }

    /**
     * Builds the play list for positions up to 4. In price mode the bid candidates are appended
     * and everything is sorted by price, highest first. Otherwise entries with order 999999 always
     * pass, and skipGroupSize thins the ordered ones: -1 keeps all, 0 drops all, and n above 0
     * adds one random pick from the n entries starting at i.
     */
    public final ArrayList<Candidate> collectCandidates(int group, int pos, int up) {
        ArrayList<Candidate> list = getCandidates(group, pos, up, 0.0);
        if (getThreshold(pos) != null) {
            for (Candidate can : getPosBidCandidates(pos)) {
                list.add(can);
            }
            Collections.sort(list, (ca, cb) -> Double.compare(cb.price, ca.price));
            return list;
        }
        ArrayList<Candidate> canList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Candidate candidate = list.get(i);
            if (candidate.order != 999999 && skipGroupSize != -1) {
                if (skipGroupSize == 0) {
                    logDebug(" skipGroups[" + i + "] skip0" + candidate.code.cid);
                } else {
                    // rand lies between 0 and skipGroupSize-1. When i+rand runs off the list or
                    // lands on a 999999 entry, nothing is added for this i and the loop goes on
                    // with i+1.
                    int rand = (int) Math.floor(Math.random() * skipGroupSize);
                    if (list.size() <= rand + i) {
                        logDebug(" skipGroups[" + i + "] random " + rand + " overflow 1");
                    } else {
                        Candidate picked = list.get(rand + i);
                        if (picked.order != 999999) {
                            canList.add(picked);
                            // Counts the consecutive ordered entries after the pick, up to
                            // skipGroupSize-1, and advances i by that count. Example with
                            // skipGroupSize 3, orders [1,2,3,999999], i 0 and rand 1: index 1 is
                            // added, index 2 is counted and index 3 stops the scan. skipCnt is
                            // then 1, so the loop resumes at index 2.
                            int skipCnt = 0;
                            for (int j = 1; j < skipGroupSize && j + rand + i < list.size() && list.get(j + rand + i).order != 999999; j++) {
                                skipCnt++;
                            }
                            i += skipCnt;
                            logDebug(" skipGroups[" + i + "] random" + rand + "/" + (skipCnt + 1));
                        } else {
                            logDebug(" skipGroups[" + i + "] random " + rand + " overflow 2");
                        }
                    }
                }
            } else {
                canList.add(candidate);
            }
        }
        return canList;
    }

    /**
     * Applies a cfg block from the server. The position list, code list and policies are rebuilt
     * only when "v" differs from the stored version. In every case each position's codes are then
     * split into posConfigs and posCodes and the price setup runs; the config is saved only after
     * a rebuild. A rebuild needs the pl, cl and pyl arrays, because their lengths are read without
     * a null check.
     */
    public final void applyConfig(JSONObject configJson) {
        boolean changed = true;
        // A freshly loaded empty config has a null version, which never equals the string read
        // here, so the first cfg always rebuilds.
        if (!configJson.optString("v", "").equals(config.version)) {
            config.version = configJson.optString("v");
            config.posList.clear();
            config.codes.clear();
            JSONArray pl = configJson.optJSONArray("pl");
            for (int i = 0; i < pl.length(); i++) {
                config.posList.add(PosConfig.parse(pl.optJSONObject(i)));
            }
            JSONArray cl = configJson.optJSONArray("cl");
            for (int i = 0; i < cl.length(); i++) {
                config.codes.add(CodeInfo.parse(cl.optJSONObject(i)));
            }
            // An aid already known keeps its PolicyItem object, so its runtime fields (count,
            // totalCount, today, limitSec) survive a new version while mode, weight, cap, rts and
            // limit are overwritten. A new aid takes the parsed item with the counters from the
            // JSON. A repeated aid that exists in the old map is overwritten again by the later
            // entry. A repeated aid that does not keeps its first entry, and the repeat is only
            // logged.
            HashMap<Integer, PolicyItem> oldPolicy = config.policyMap;
            config.policyMap = new HashMap<>();
            JSONArray pyl = configJson.optJSONArray("pyl");
            for (int i = 0; i < pyl.length(); i++) {
                PolicyItem pi = PolicyItem.parse(pyl.optJSONObject(i));
                boolean replaced = false;
                for (Integer aid : oldPolicy.keySet()) {
                    if (aid.intValue() != pi.aid) {
                        continue;
                    }
                    PolicyItem op = oldPolicy.get(aid);
                    op.aid = pi.aid;
                    op.mode = pi.mode;
                    op.weight = pi.weight;
                    op.cap = pi.cap;
                    op.rts = pi.rts;
                    op.limit = pi.limit;
                    config.policyMap.put(aid, op);
                    replaced = true;
                    break;
                }
                if (!replaced) {
                    if (config.policyMap.get(pi.aid) == null) {
                        config.policyMap.put(pi.aid, pi);
                    } else {
                        logDebug("!! ~~  da pyl 2" + pi.aid);
                    }
                }
            }
            // Queued entries whose cid is missing from the new code list are removed and dropped
            // in the SDK by their first code string. This runs after config.codes has been
            // rebuilt, so getCodeInfo already sees the new list.
            for (Integer pos : preloadQueues.keySet()) {
                Iterator<PreloadEntry> iter = preloadQueues.get(pos).iterator();
                while (iter.hasNext()) {
                    Candidate can = iter.next().candidate;
                    if (getCodeInfo(can.code.cid) == null) {
                        iter.remove();
                        CodeInfo code = can.code;
                        sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
                    }
                }
            }
        } else {
            changed = false;
        }
        // The split runs on every call, including when the version is unchanged, because it
        // depends on bidConfig.enabled, which an init reply may change. posCodes and posConfigs
        // entries are created once, then cleared and refilled in place. Positions missing from
        // posList keep their old lists.
        for (PosConfig pc : config.posList) {
            ArrayList<Integer> preloadCodeList = new ArrayList<>();
            ArrayList<Integer> preloadCodeOrders = new ArrayList<>();
            ArrayList<Integer> preloadBidCodeList = new ArrayList<>();
            ArrayList<Integer> preloadBidCodeOrders = new ArrayList<>();
            ArrayList<Integer> playCodeList = new ArrayList<>();
            ArrayList<Integer> playCodeOrders = new ArrayList<>();
            ArrayList<Integer> playBidCodeList = new ArrayList<>();
            ArrayList<Integer> playBidCodeOrders = new ArrayList<>();
            if (posCodes.get(pc.posId) == null) {
                posCodes.put(pc.posId, new PosCodes(pc.posId, new ArrayList<Integer>()));
            }
            if (posConfigs.get(pc.posId) == null) {
                PosConfig npc = new PosConfig();
                npc.posId = pc.posId;
                posConfigs.put(pc.posId, npc);
            }
            PosCodes currentPosCodes = posCodes.get(pc.posId);
            PosConfig currentPosConfig = posConfigs.get(pc.posId);
            currentPosCodes.ids.clear();
            currentPosConfig.codeIds.clear();
            currentPosConfig.codeOrders.clear();
            for (int j = 0; j < pc.codeIds.size(); j++) {
                CodeInfo code = getCodeInfo(pc.codeIds.get(j).intValue());
                // Cids with no CodeInfo are dropped. Codes of aids other than 4 and 12 go straight
                // into the waterfall in their configured order. Codes of aids 4 and 12 are sorted
                // into a bid list (params bid above 0) or a plain list and handled below.
                if (code != null) {
                    int aid = code.aid;
                    if (aid == 4) {
                        JSONObject params = code.params;
                        if (params != null && params.optInt("bid") > 0) {
                            preloadBidCodeList.add(pc.codeIds.get(j));
                            preloadBidCodeOrders.add(pc.codeOrders.get(j));
                        } else {
                            preloadCodeList.add(pc.codeIds.get(j));
                            preloadCodeOrders.add(pc.codeOrders.get(j));
                        }
                    } else if (aid == 12) {
                        JSONObject params = code.params;
                        if (params != null && params.optInt("bid") > 0) {
                            playBidCodeList.add(pc.codeIds.get(j));
                            playBidCodeOrders.add(pc.codeOrders.get(j));
                        } else {
                            playCodeList.add(pc.codeIds.get(j));
                            playCodeOrders.add(pc.codeOrders.get(j));
                        }
                    } else {
                        currentPosConfig.codeIds.add(pc.codeIds.get(j));
                        currentPosConfig.codeOrders.add(pc.codeOrders.get(j));
                    }
                }
            }
            // Only one list is used for each of the two aids. If bidding is enabled and there is
            // at least one bid code, the bid codes go to posCodes and that aid's plain codes are
            // left out. Otherwise the plain codes are appended to the waterfall after the other
            // aids, and the bid codes are left out.
            if (bidConfig.enabled && preloadBidCodeList.size() > 0) {
                for (int j = 0; j < preloadBidCodeList.size(); j++) {
                    currentPosCodes.ids.add(preloadBidCodeList.get(j));
                }
            } else {
                for (int j = 0; j < preloadCodeList.size(); j++) {
                    currentPosConfig.codeIds.add(preloadCodeList.get(j));
                    currentPosConfig.codeOrders.add(preloadCodeOrders.get(j));
                }
            }
            if (bidConfig.enabled && playBidCodeList.size() > 0) {
                for (int j = 0; j < playBidCodeList.size(); j++) {
                    currentPosCodes.ids.add(playBidCodeList.get(j));
                }
            } else {
                for (int j = 0; j < playCodeList.size(); j++) {
                    currentPosConfig.codeIds.add(playCodeList.get(j));
                    currentPosConfig.codeOrders.add(playCodeOrders.get(j));
                }
            }
        }
        // In price mode every position gets sortedIds, a copy of its waterfall sorted by ecpm with
        // the highest first; getPosCodeCandidates walks this copy. The shared curBid starts at
        // base while it is not positive (a fresh DaConfig holds -1), and each per-position
        // threshold seeds its curBids entry once.
        if (thresholdConfig != null) {
            for (Integer pos : posConfigs.keySet()) {
                PosConfig cfg = posConfigs.get(pos);
                Collections.sort(cfg.sortedIds = (ArrayList<Integer>) cfg.codeIds.clone(), (ca, cb) -> compareEcpm(ca, cb));
            }
            if (config.curBid <= 0.0) {
                config.curBid = thresholdConfig.base;
            }
            for (Integer pos : thresholds.keySet()) {
                ThresholdConfig cfg = thresholds.get(pos);
                if (config.curBids.get(pos) == null) {
                    config.curBids.put(pos, (double) cfg.base);
                }
            }
            // Try counters for the two shared-threshold positions restart whenever the config is
            // applied in price mode.
            tryCounts.put(4, 0);
            tryCounts.put(3, 0);
        } else {
            // Without c0 the stored prices are cleared, so getCurPrice falls back to 0 for
            // positions other than 3 and 4.
            config.curBid = 0.0;
            config.curBids = new HashMap<>();
        }
        logDebug(" this._data.posList size=" + config.posList);
        for (PosConfig pc : config.posList) {
            try {
                logDebug(" conf" + pc.toJson().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only a rebuilt config is persisted. An unchanged version leaves the stored JSON as it
        // was.
        if (changed) {
            saveConfig();
        }
    }

    /**
     * Reads the config saved by saveConfig. A missing or unparsable value gives an empty DaConfig
     * (null version, curBid -1), which makes the next applyConfig rebuild.
     */
    public DaConfig loadConfig() {
        String prop = sdkManager.getProp("prop.da.config.v2");
        if (!TextUtils.isEmpty(prop)) {
            try {
                return DaConfig.parse(new JSONObject(prop));
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
        }
        return new DaConfig();
    }

    /**
     * Reads the per-cid timestamps that onPreloadReply stores under the cds key; the keys are cids
     * written as decimal strings. A missing or unparsable prop yields an empty map.
     */
    public final CdsConfig loadCdsConfig() {
        String prop = sdkManager.getProp("prop.da.cfg4.v1");
        if (!TextUtils.isEmpty(prop)) {
            try {
                JSONObject json = new JSONObject(prop);
                CdsConfig inst = new CdsConfig();
                JSONObject jcds = json.optJSONObject("cds");
                if (jcds != null) {
                    Iterator<String> it = jcds.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        Integer value = jcds.optInt(key);
                        inst.cdsMap.put(Integer.parseInt(key), value);
                    }
                }
                return inst;
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
        }
        return new CdsConfig();
    }

    /**
     * Turns the position's bid code ids into candidates with order 0, each priced by the last bid
     * price stored for its aid and this position. posCodes holds only aid 4 and 12 codes (see
     * applyConfig), so getBidStat returns a stat here. The 200000 seed that getBidStat stores for
     * a never-bid position is replaced by 500 on positions 3 and 4 and by 100 elsewhere.
     */
    public final ArrayList<Candidate> getPosBidCandidates(int pos) {
        ArrayList<Candidate> cs = new ArrayList<>();
        PosCodes pc = posCodes.get(pos);
        if (pc != null) {
            for (int i = 0; i < pc.ids.size(); i++) {
                CodeInfo code = getCodeInfo(pc.ids.get(i).intValue());
                if (code != null) {
                    PosStats stat = getBidStat(pos, code);
                    Candidate can = new Candidate();
                    can.code = code;
                    if ((can.price = stat.prices.get(Integer.valueOf(pos)).prevE) == 200000.0) {
                        can.price = isBidPos(pos) ? 500.0 : 100.0;
                    }
                    can.order = 0;
                    cs.add(can);
                }
            }
        }
        return cs;
    }

    /**
     * Writes the config under the keys that DaConfig.parse reads back (ver, curB, naCnt, today,
     * posList, codes, policyMap, curBs); these differ from the server's v, pl, cl and pyl. The raw
     * posList is saved rather than the split posConfigs, so the split is redone on each
     * applyConfig. If a put fails, whatever was built so far is still stored.
     */
    public final void saveConfig() {
        DaConfig data = config;
        JSONObject json = new JSONObject();
        try {
            json.put("ver", data.version);
            json.put("curB", data.curBid);
            json.put("naCnt", data.naCount);
            json.put("today", data.today);
            JSONArray posArray = new JSONArray();
            for (PosConfig pc : data.posList) {
                posArray.put(pc.toJson());
            }
            json.put("posList", posArray);
            JSONArray codeArray = new JSONArray();
            for (CodeInfo ci : data.codes) {
                codeArray.put(ci.toJson());
            }
            json.put("codes", codeArray);
            JSONObject policyObj = new JSONObject();
            for (Integer aid : data.policyMap.keySet()) {
                policyObj.put("" + aid, data.policyMap.get(aid).toJson());
            }
            json.put("policyMap", policyObj);
            JSONObject curBsObj = new JSONObject();
            for (Integer pos : data.curBids.keySet()) {
                curBsObj.put("" + pos, data.curBids.get(pos));
            }
            json.put("curBs", curBsObj);
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        sdkManager.setProp("prop.da.config.v2", json.toString());
    }

    /**
     * Removes and returns the entry to play for pos, or null. Expired entries are removed first.
     * In price mode the ready entry with the highest price wins. Otherwise the first ready ordered
     * entry wins, or a pick-first one (policy mode bit 1, under cap, positions up to 4). Failing
     * both, a weighted random choice is made among ready entries whose policy has mode bit 2.
     */
    public final PreloadEntry popPreload(int pos) {
        dropExpiredPreload(pos);
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        int popIndex = -1;
        if (queue != null && queue.size() > 0) {
            if (getThreshold(pos) == null) {
                HashMap<Integer, Bucket> buckets = new HashMap<>();
                String weightLog = "";
                int weightSum = 0;
                for (int i = 0; i < queue.size(); i++) {
                    if (!queue.get(i).ready) {
                        continue;
                    }
                    CodeInfo code = queue.get(i).candidate.code;
                    PolicyItem policy = config.policyMap.get(code.aid);
                    // The queue is sorted by order, so the first ready ordered entry has the
                    // lowest order. A ready 999999 entry that does not win here must have a
                    // policy, because its mode is read next.
                    if (queue.get(i).candidate.order != 999999
                            || isPreloadPos(pos) && policy != null && policy.count < policy.cap && (policy.mode & 1) != 0) {
                        popIndex = i;
                        break;
                    }
                    // All entries of one aid share a bucket. The bucket's weight is the policy
                    // weight, counted once per aid however many entries the aid has.
                    if ((policy.mode & 2) != 0) {
                        if (buckets.get(code.aid) == null) {
                            buckets.put(code.aid, new Bucket());
                            weightSum += buckets.get(code.aid).weight = policy.weight;
                            weightLog = weightLog + " [" + code.aid + "] w" + policy.weight;
                        }
                        buckets.get(policy.aid).items.add(new BucketIndex(i, queue.get(i)));
                    }
                }
                if (popIndex == -1) {
                    // Walks the buckets, subtracting weights until rand falls inside one. Each aid
                    // is chosen with probability weight / weightSum, then one of its entries is
                    // picked uniformly. Example: with weights 30 and 70 and rand 45, the first
                    // bucket is skipped (45 ≥ 30, rand becomes 15) and the pick comes from the
                    // second. With weightSum 0 no bucket matches and nothing is popped.
                    int rand = (int) Math.floor(Math.random() * weightSum);
                    for (Integer aid : buckets.keySet()) {
                        Bucket bucket = buckets.get(aid);
                        ArrayList<BucketIndex> items = bucket.items;
                        if (rand < bucket.weight) {
                            int pick = (int) Math.floor(Math.random() * items.size());
                            popIndex = items.get(pick).index;
                            logDebug("[p" + pos + "][wt] popPreload" + rand + "/" + weightSum + " rand" + aid + " idx" + pick + " "
                                    + weightLog);
                            break;
                        }
                        rand -= buckets.get(aid).weight;
                    }
                }
            } else {
                double maxPrice = -1.0;
                for (int i = 0; i < queue.size(); i++) {
                    if (queue.get(i).ready && queue.get(i).candidate.price > maxPrice) {
                        maxPrice = queue.get(i).candidate.price;
                        popIndex = i;
                    }
                }
            }
        }
        // The chosen entry leaves the queue before the SDK check. If the SDK reports it is no
        // longer loaded, the entry is not re-added and null is returned.
        PreloadEntry pop = null;
        if (popIndex != -1) {
            PreloadEntry entry = queue.remove(popIndex);
            CodeInfo code = entry.candidate.code;
            logDebug("[p" + pos + "][wt] - pre [pop]" + code.codes.get(0) + " cnt" + countValidPreload(pos));
            boolean preload = sdkManager.isPreload(code.aid, code.at, code.codes.get(0));
            if (!preload) {
                logDebug("[p" + pos + "][wt] !! pre invalid " + code.aid + "." + code.at + "." + code.codes.get(0));
            }
            if (preload) {
                pop = entry;
            }
        }
        return pop;
    }

    /**
     * In price mode, removes and returns the cheapest ready entry while the ready count exceeds
     * the position's limit. Callers loop until null and drop each returned entry in the SDK.
     * Example: with limit 1 and ready prices 300 and 120, the first call returns the 120 entry and
     * the next call sees one ready entry and returns null. In order mode cnt stays 0, so nothing
     * is dropped. The queue must already exist.
     */
    public final PreloadEntry dropExcessPreload(int pos) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        int cnt = 0;
        int replaceNdx = -1;
        if (getThreshold(pos) != null) {
            double minPrice = 999999.0;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).ready) {
                    cnt++;
                    if (queue.get(i).candidate.price < minPrice) {
                        minPrice = queue.get(i).candidate.price;
                        replaceNdx = i;
                    }
                }
            }
        }
        if (cnt > preloadLimits.get(pos).intValue() && replaceNdx != -1) {
            PreloadEntry drop = queue.remove(replaceNdx);
            logDebug("[p" + pos + "][wt] - pre [drop] " + drop.candidate.code.codes.get(0) + " cnt" + countValidPreload(pos));
            return drop;
        }
        return null;
    }

    /**
     * A play state older than 20 s is removed, so a play whose end step never arrived stops
     * blocking doPlay.
     */
    public boolean isPlaying(int pos) {
        PlayState state = playStates.get(pos);
        if (state != null && System.currentTimeMillis() - state.startTime > 20000L) {
            playStates.remove(Integer.valueOf(pos));
            logDebug("!! err play state");
        }
        return playStates.get(pos) != null;
    }

    /**
     * Checks only positions 3 and 4 in price mode, and only candidates with extra data once
     * naCount has reached maxCount. Such a candidate passes if fieldC is set, and otherwise only
     * when its price is below minGap. Everything else passes.
     */
    public final boolean isCandidateOk(int pos, Candidate can) {
        if (isBidPos(pos) && getThreshold(pos) != null && can != null) {
            ExtraInfo extra = can.extra;
            if (extra != null && config.naCount >= maxCount) {
                if (extra.fieldC != null) {
                    return true;
                }
                return can.price < minGap;
            }
        }
        return true;
    }

    /**
     * Sets the position's current price to the highest of changePrice, every ready entry's price
     * and the playing candidate's price, plus the threshold unit. Example: with unit 50, argument
     * 200 and ready prices 300 and 180, the current price becomes 350, and getRecentPrice then
     * returns 300. Without a threshold only the save at the end happens.
     */
    public final void updatePosPrice(int pos, double changePrice) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        if (queue != null && queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).ready) {
                    changePrice = Math.max(changePrice, queue.get(i).candidate.price);
                }
            }
        }
        Candidate playCan = getPlayingCandidate(pos);
        if (playCan != null) {
            changePrice = Math.max(changePrice, playCan.price);
        }
        ThresholdConfig thd = getThreshold(pos);
        if (thd != null) {
            if (isBidPos(pos)) {
                config.curBid = changePrice + thd.unit;
            } else {
                config.curBids.put(pos, changePrice + thd.unit);
                // For position 12 after a successful init, publishes the next splash list to
                // "cmd.da.nextSplash2". The list is the first queued entry (ready or not) followed
                // by the waterfall candidates, skipping any candidate with the same first code
                // string. Nothing is written when the list is empty.
                if (pos == 12 && initOk) {
                    PreloadEntry pe = peekPreload(12);
                    JSONObject splash = null;
                    try {
                        if (pe != null) {
                            splash = new JSONObject();
                            splash.put("aid", pe.candidate.code.aid);
                            splash.put("cid", pe.candidate.code.cid);
                            splash.put("code", pe.candidate.code.codes.get(0));
                        }
                        ArrayList<Candidate> canList = getCandidates(groupId, 12, -1, 0.0);
                        JSONArray arr = new JSONArray();
                        if (splash != null) {
                            arr.put(splash);
                        }
                        for (Candidate c : canList) {
                            if (splash != null && splash.optString("code").equals(c.code.codes.get(0))) {
                                continue;
                            }
                            JSONObject item = new JSONObject();
                            item.put("aid", c.code.aid);
                            item.put("cid", c.code.cid);
                            item.put("code", c.code.codes.get(0));
                            arr.put(item);
                        }
                        if (arr.length() > 0) {
                            sdkManager.setProp("cmd.da.nextSplash2", arr.toString());
                        }
                    } catch (JSONException e) {
                        logDebug("json_err:" + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        saveConfig();
    }

    /**
     * Takes one candidate off the list (pickPreloadCandidate removes it) and loads it. After a
     * failure, onPreloadWithResult calls back in with the same list, so candidates are tried one
     * at a time until one succeeds or the list is used up. A null pick still goes through
     * dispatchBid and returns as a status 4 "no code" failure, which ends the chain.
     */
    public final void preloadWith(String tag, int pos, ArrayList<Candidate> candidates, long seq, ArrayList<LogRecord> seqLogs,
            ListCallback callback) {
        Candidate can = pickPreloadCandidate(tag, pos, candidates);
        dispatchBid(tag, pos, can, seq,
                (ok, log) -> onPreloadWithResult(seq, seqLogs, pos, can, callback, candidates, tag, ok, log), false);
    }

    /**
     * Reads the bid settings saved by updateBidPrice. Missing or unparsable data gives a BidConfig
     * with bidding off and null stats.
     */
    public final BidConfig loadBidConfig() {
        String prop = sdkManager.getProp("prop.da.bid");
        if (!TextUtils.isEmpty(prop)) {
            try {
                return BidConfig.parse(new JSONObject(prop));
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
        }
        return new BidConfig();
    }

    /**
     * In price mode, lists codes from sortedIds whose ecpm is at most the current price and above
     * floor, and whose policy is uncapped (mode not 1) or still under cap. In order mode, lists
     * every known waterfall code with its configured order. Returns an empty list when the
     * position has no PosConfig.
     */
    public final ArrayList<Candidate> getPosCodeCandidates(int pos, double floor) {
        if (getThreshold(pos) != null) {
            ArrayList<Candidate> canList = new ArrayList<>();
            PosConfig posConfig = posConfigs.get(pos);
            if (posConfig == null) {
                return canList;
            }
            ArrayList<Integer> sortedIds = posConfig.sortedIds;
            if (sortedIds != null) {
                double lastE = 0.0;
                for (int i = 0; i < sortedIds.size(); i++) {
                    CodeInfo code = getCodeInfo(sortedIds.get(i).intValue());
                    // The walk goes from the highest ecpm down, so codes above the current price
                    // are skipped until the price range is reached.
                    if (code != null && !(code.ecpm > getCurPrice(pos))) {
                        PolicyItem policy = config.policyMap.get(code.aid);
                        if (policy.count < policy.cap || policy.mode != 1) {
                            int ecpm = code.ecpm;
                            double value = ecpm;
                            // Because the list is sorted, the first code below floor ends the
                            // walk. A code equal to a positive floor also ends it, but ecpm 0 with
                            // floor 0 is kept.
                            if (value < floor || value == floor && ecpm > 0) {
                                return canList;
                            }
                            // When ecpmStep is above 0, consecutive accepted codes above 1000 must
                            // differ by at least the step. Example with step 200 and lastE 1500:
                            // ecpm 1400 is skipped because 1600 > 1500. Ecpm 1250 is accepted
                            // because 1450 ≤ 1500, and it becomes lastE.
                            int step = getThreshold(pos).ecpmStep;
                            if (step > 0) {
                                if (lastE > 0.0) {
                                    if (code.ecpm > 1000 && step + code.ecpm > lastE) {
                                        continue;
                                    }
                                    lastE = code.ecpm;
                                } else {
                                    lastE = code.ecpm;
                                }
                            }
                            Candidate can = new Candidate();
                            can.code = code;
                            can.price = code.ecpm;
                            can.order = 0;
                            // lastE has already moved even if this filter drops the code.
                            // Positions above 4 take only aid 1 codes unless deviceVer is 20 or
                            // more.
                            if (isPreloadPos(pos) || deviceVer >= 20 || can.code.aid == 1) {
                                canList.add(can);
                            }
                        }
                    }
                }
            }
            return canList;
        }
        ArrayList<Candidate> canList = new ArrayList<>();
        PosConfig posConfig = posConfigs.get(pos);
        if (posConfig == null) {
            return canList;
        }
        ArrayList<Integer> codeIds = posConfig.codeIds;
        ArrayList<Integer> codeOrders = posConfig.codeOrders;
        if (codeIds != null) {
            for (int i = 0; i < codeIds.size(); i++) {
                CodeInfo code = getCodeInfo(codeIds.get(i).intValue());
                if (code != null) {
                    Candidate can = new Candidate();
                    can.code = code;
                    can.price = code.ecpm;
                    can.order = codeOrders.get(i).intValue();
                    canList.add(can);
                }
            }
        }
        return canList;
    }

    /**
     * Picks the server base. "ga_url_type" 1 selects the test server and 0 the production one. Any
     * other value reads isTest from a per-game JSON on external storage, or from the bundled asset
     * when that file is absent; any read or parse error means production. The "game.fps" prop then
     * selects the plain-http port over the https one.
     */
    public String getBaseUrl() {
        String prop = sdkManager.getProp("ga_url_type");
        boolean test = false;
        if ("1".equals(prop)) {
            test = true;
        } else if (!"0".equals(prop)) {
            // a local game.json overrides the bundled one to pick the test server
            try {
                String path = "/sdcard/xgamecenter/" + GameInfo.current.gameKey + "_game.json";
                InputStream stream;
                if (new File(path).exists()) {
                    stream = new FileInputStream(path);
                } else {
                    stream = AppEnv.getContext().getAssets().open("app/res/game.json");
                }
                byte[] bytes = StreamUtils.readAll(stream, -1, 4096, null);
                stream.close();
                test = new JSONObject(new String(bytes)).optBoolean("isTest", false);
            } catch (Throwable e) {
            }
        }
        if (test) {
            return sdkManager.getProp("game.fps") != null ? "http://test-das.example:9500/das/"
                    : "https://test-das.example:9501/das/";
        }
        return sdkManager.getProp("game.fps") != null ? "http://das.example:9500/das/"
                : "https://das.example:9501/das/";
    }

    /**
     * Positions 8 and 13 carry the scale used by later type 10 codes. Positions 6, 8 and 9 are
     * queued so that only one of them preloads at a time. All other positions preload at once with
     * up -1 and mode 0.
     */
    public void requestPlay(int pos, double scale) {
        if (pos == 8 || pos == 13) {
            this.uiScale = scale;
        }
        if (pos != 6 && pos != 8 && pos != 9) {
            preloadAd(pos, -1, 0, null);
        } else {
            pendingPlayQueue.add(Integer.valueOf(pos));
            logDebug(" ++ ps" + pos + "/" + pendingPlayQueue.size());
            // Only the call that makes the queue non-empty starts a preload. Later calls wait for
            // onPlayStartDone.
            if (pendingPlayQueue.size() == 1) {
                sendPlayStart(pos);
            }
        }
    }

    /**
     * Plays pos after two guards. If a play is already running, a status 8 record is sent to the
     * server and the caller gets status 8 "busy". If a server wait is active, the caller gets
     * status 11 and the remaining seconds. Positions up to 4 go through collectCandidates and
     * playCandidates with retries. Other positions go through collectAll, then playBa for position
     * 6 in price mode, or playWithPreload otherwise.
     */
    public final void doPlay(int group, int pos, int up, ShowCallback showCallback, JSONObject initJson) {
        PlayResult failResult;
        String msg;
        if (isPlaying(pos)) {
            Candidate can = getPlayingCandidate(pos);
            ArrayList<LogRecord> logs = new ArrayList<>();
            LogRecord record = new LogRecord();
            record.time = System.currentTimeMillis();
            record.index = 0;
            if (can != null) {
                CodeInfo code = can.code;
                record.source = code.aid;
                record.type = code.at;
                record.code = code.cid;
            }
            record.status = 8;
            record.msg = "playing";
            record.duration = 0L;
            logs.add(record);
            reportLogs(logs);
            logDebug(" !!! err state play busy");
            failResult = new PlayResult();
            failResult.status = 8;
            msg = "busy";
        } else {
            // Whole seconds left until busyUntil; the long division already truncates. Example:
            // 2500 ms left gives 2 and a "cd2" refusal, while 800 ms left gives 0 and the play
            // goes ahead.
            int delay = (int) Math.floor((busyUntil - System.currentTimeMillis()) / 1000L);
            if (delay <= 0) {
                // Wraps the caller's callback so every finished play refills the position through
                // onPlayFinished.
                ShowCallback finishCallback = result -> onPlayFinished(showCallback, pos, up, result);
                tryCounts.put(pos, 0);
                if (isPreloadPos(pos)) {
                    ArrayList<Candidate> candidates = collectCandidates(group, pos, up);
                    if (candidates.size() > 0) {
                        playCandidates(group, pos, up, finishCallback, candidates, new FailCounter(0, candidates.size()),
                                System.currentTimeMillis());
                    } else {
                        PlayResult noCode = new PlayResult();
                        noCode.status = 8;
                        noCode.msg = "no code";
                        showCallback.invoke(noCode);
                    }
                } else {
                    ArrayList<Candidate> candidates = collectAll(group, pos, up);
                    if (candidates.size() > 0) {
                        if (pos == 6 && hasThreshold(6)) {
                            playBa(group, pos, up, finishCallback, initJson, candidates);
                        } else {
                            playWithPreload(group, pos, up, finishCallback, initJson, candidates);
                        }
                    } else {
                        PlayResult noCode = new PlayResult();
                        noCode.status = 8;
                        noCode.msg = "no code";
                        showCallback.invoke(noCode);
                    }
                }
                return;
            }
            failResult = new PlayResult();
            failResult.value = delay;
            failResult.status = 11;
            msg = "cd" + delay;
        }
        failResult.msg = msg;
        showCallback.invoke(failResult);
    }

    /**
     * Plays a position above 4 from its queue when a ready entry exists, and otherwise loads one
     * of the candidates first. The one-element arrays let the callbacks replace the entry and the
     * candidate. The step callback always reports the first candidate of the list as the played
     * code's type and to reportBaShow.
     */
    public final void playWithPreload(int group, int pos, int up, ShowCallback showCallback, JSONObject initJson,
            ArrayList<Candidate> candidates) {
        PlayResult result = new PlayResult();
        long startTime = System.currentTimeMillis();
        PreloadEntry[] preloaded = {popPreload(pos)};
        boolean hit = preloaded[0] != null;
        Candidate first = candidates.get(0);
        StepCallback nextStep = (code, msg, ex) -> onPlayOtherStep(result, startTime, first, showCallback, pos, candidates,
                group, up, hit, code, msg, ex);
        if (preloaded[0] != null) {
            Candidate can = preloaded[0].candidate;
            // Marking the play before the SDK call keeps doPlay from starting a second play on
            // this position.
            playStates.put(pos, new PlayState(System.currentTimeMillis(), can));
            if (pos == 8) {
                try {
                    // Writes into the shared CodeInfo params, so the coordinates stay on that code
                    // for later plays.
                    preloaded[0].candidate.code.params.put("x", initJson.optInt("x"));
                    preloaded[0].candidate.code.params.put("y", initJson.optInt("y"));
                } catch (JSONException e) {
                    logDebug("json_err:" + e.toString());
                }
            }
            logDebug("++ play Other");
            playCandidate(preloaded[0].seq, preloaded[0].candidate, nextStep, preloaded[0].seq, false);
        } else {
            // A null candidate marks the position busy while its code loads. onPlayOtherPreloaded
            // plays only if this state still exists, so a load slower than the 20 s stale limit is
            // not played.
            playStates.put(pos, new PlayState(System.currentTimeMillis(), null));
            long seq = nextSeq(pos);
            Candidate[] current = {first};
            logDebug("++ play Other pre");
            preloadWith(preloadCountKey(pos), pos, candidates, seq, new ArrayList<LogRecord>(),
                    (ok, can, logs) -> onPlayOtherPreloaded(pos, preloaded, initJson, current, nextStep, ok, can, logs));
        }
    }

    /**
     * Returns the waterfall candidates at or above floor for pos (see getPosCodeCandidates); bid
     * codes are never included. When a preload position with no bid codes has nothing at floor 0,
     * every policy's daily count is reset to 0 and the lookup is repeated, so caps do not leave
     * the position empty.
     */
    public final ArrayList<Candidate> getCandidates(int group, int pos, int up, double floor) {
        ArrayList<Candidate> canList = getPosCodeCandidates(pos, floor);
        PosCodes pc = posCodes.get(pos);
        boolean hasBidCodes = pc != null && pc.ids.size() > 0;
        if (!hasBidCodes && canList.size() == 0 && floor == 0.0 && isPreloadPos(pos)) {
            logDebug(" rst by allDisabled");
            for (Integer aid : config.policyMap.keySet()) {
                config.policyMap.get(aid).count = 0;
            }
            canList = getPosCodeCandidates(pos, floor);
        }
        // In order mode, once a positive order has been seen, later order-0 entries become 999999
        // and join the weighted pool. Example: orders [0,1,0,2,0] become [0,1,999999,2,999999].
        if (getThreshold(pos) == null) {
            boolean hasOrder = false;
            for (int i = 0; i < canList.size(); i++) {
                if (canList.get(i).order > 0) {
                    hasOrder = true;
                }
                if (hasOrder && canList.get(i).order == 0) {
                    canList.get(i).order = 999999;
                }
            }
        }
        return canList;
    }

    /**
     * Loads the stored config, bid and per-code state and the reward sequence, and resets
     * per-position counters for positions 0 to 13. It then posts device and app data to the init
     * endpoint, and onInitReply handles the answer. initRunning stays true until then, and
     * requestInit queues any callers that arrive meanwhile.
     */
    public final void init(int groupId, InitCallback callback) {
        config = loadConfig();
        cdsConfig = loadCdsConfig();
        bidConfig = loadBidConfig();
        this.groupId = groupId;
        loadRewardSeq();
        for (int i = 0; i < 14; i++) {
            preloadMinCounts.put(i, 1);
            preloadLimits.put(i, 1);
            preloadCounts.put(i, 0);
        }
        String dvStr = sdkManager.getProp("sys.prop.dv");
        try {
            // A missing or non-numeric value falls back to 2.
            deviceVer = Integer.parseInt(dvStr);
        } catch (Throwable e) {
            deviceVer = 2;
        }
        // A JSONException in the outer block stops adding the remaining fields, but the JSON built
        // so far is still posted.
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("lcv", config.version);
            json.put("pg", sdkManager.getProp("sys.pkgName"));
            json.put("pv", sdkManager.getProp("sys.verName"));
            json.put("ch", sdkManager.getProp("sys.channel"));
            json.put("d", sdkManager.getProp("deviceId"));
            json.put("pu", sdkManager.getProp("umdeviceToken"));
            json.put("vnd", sdkManager.getProp("sys.build.brand"));
            json.put("bm", sdkManager.getProp("sys.build.model"));
            json.put("bv", sdkManager.getProp("sys.build.sdkInt"));
            json.put("ov", sdkManager.getProp("sys.build.osVer"));
            json.put("if", sdkManager.getProp("sys.prop.idfa"));
            json.put("ot", 1);
            json.put("dv", deviceVer);
            json.put("duv", 35);
            json.put("sv", sdkManager.getProp("sys.verCode"));
            json.put("cv", sdkManager.getProp("gc_ver"));
            json.put("gu", sdkManager.getProp("uid"));
            json.put("al", new JSONArray(sdkManager.getProp("daList")));
            json.put("rs", sdkManager.getProp("sys.prop.ram"));
            json.put("u", sdkManager.getProp("prop.da.uToken"));
            json.put("pt", sdkManager.getProp("sys.prop.pt"));
            json.put("im", sdkManager.getProp("sys.prop.imei"));
            json.put("im2", sdkManager.getProp("sys.prop.imei2"));
            json.put("dd", sdkManager.getProp("sys.prop.aid"));
            json.put("mw", sdkManager.getProp("sys.prop.w.mac"));
            json.put("f_", 1);
            String ss = sdkManager.getProp("sys.prop.ss");
            if (ss != null) {
                json.put("ss", new JSONArray(ss));
            }
            String[] apps = {"tencent.mm", "tencent.mobileqq", "ss.android.article.news",
                    "ss.android.ugc.aweme", "ss.android.ugc.aweme.lite", "ss.android.ugc.live",
                    "smile.gifmaker", "kuaishou.nebula", "qiyi.video", "tencent.qqlive",
                    "tencent.qqmusic", "autonavi.minimap", "baidu.BaiduMap", "baidu.input",
                    "sohu.inputmethod.sogou", "taobao.taobao", "jingdong.app.mall", "xunmeng.pinduoduo",
                    "eg.android.AlipayGphone"};
            // bit i is set when apps[i] is reported installed
            int flag = 0;
            // 19 is the length of apps. Example: if only apps[0] and apps[2] report hit, f is 1 |
            // 4 = 5.
            for (int i = 0; i < 19; i++) {
                String value = sdkManager.getProp("sys.prop.app_is.com." + apps[i]);
                if (value != null) {
                    try {
                        if (new JSONObject(value).optBoolean("hit")) {
                            flag |= 1 << i;
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            json.put("f", flag);
            String rc = sdkManager.getProp("sys.prop.rc");
            if (!TextUtils.isEmpty(rc)) {
                json.put("rc", rc);
            }
            // The carrier and aC fields have their own try block, so a parse error there does not
            // stop sn and ev from being added.
            try {
                JSONObject carrier = new JSONObject();
                String alpha = sdkManager.getProp("sys.prop.get.gsm.operator.alpha");
                if (alpha != null) {
                    carrier.put("ca", new JSONArray(alpha));
                }
                String country = sdkManager.getProp("sys.prop.get.gsm.operator.iso-country");
                if (country != null) {
                    carrier.put("cc", new JSONArray(country));
                }
                String simState = sdkManager.getProp("sys.prop.get.gsm.sim.state");
                if (simState != null) {
                    carrier.put("st", new JSONArray(simState));
                }
                String net = sdkManager.getProp("sys.prop.net");
                if (net != null) {
                    carrier.put("nt", net);
                }
                json.put("cd", carrier);
                String tag9 = sdkManager.getProp("sys.prop.tag.9");
                if (tag9 != null) {
                    json.put("aC", new JSONObject(tag9));
                }
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
            json.put("sn", sdkManager.getProp("sys.prop.tag.11"));
            String ev = sdkManager.getProp("sys.prop.tag.3");
            if (ev != null && ev.contains("0x86")) {
                json.put("ev", ev);
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
            e.printStackTrace();
        }
        logDebug(" -> DA_INIT " + json.toString());
        // Set just before the post, so requestInit calls made while waiting join
        // pendingInitCallbacks.
        initRunning = true;
        NetUtils.postJson(getBaseUrl() + "a/i/", json, (status, res, used) -> onInitReply(callback, status, res, used));
    }

    /**
     * Records that a load for can has started: the in-flight count grows by one, and a not-ready
     * entry is queued and the queue re-sorted. If an entry with the same cid already exists, it is
     * only marked not ready, so a cid is never queued twice; the count still grows in that case.
     * markPreloadOk or takePreload later settle the entry and the count.
     */
    public final void recordPreloadStart(int pos, Candidate can, long seq) {
        preloadCounts.put(pos, preloadCounts.get(pos).intValue() + 1);
        if (preloadQueues.get(pos) == null) {
            preloadQueues.put(pos, new ArrayList<>());
        }
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        if (queue.size() == 0) {
            queue.add(new PreloadEntry(can.code.codes.get(0), false, can, seq));
        } else {
            for (int i = 0; i < queue.size(); i++) {
                if (can.code.cid == queue.get(i).candidate.code.cid) {
                    logDebug(" !! _startPreloadDa");
                    queue.get(i).ready = false;
                    return;
                }
            }
            queue.add(new PreloadEntry(can.code.codes.get(0), false, can, seq));
            // Sorting here keeps the order that popPreload and dropExcessPreload rely on: price
            // descending in price mode, order ascending otherwise.
            Comparator<PreloadEntry> comparator = getThreshold(pos) != null
                    ? (ca, cb) -> Double.compare(cb.candidate.price, ca.candidate.price)
                    : (ca, cb) -> ca.candidate.order - cb.candidate.order;
            Collections.sort(queue, comparator);
        }
    }

    /**
     * Shared handling for OK replies. A cfg block is applied, and a non-empty sid becomes the
     * stored session id that every later request sends.
     */
    public final void handleResponse(JSONObject res) {
        if (res.optJSONObject("cfg") != null) {
            applyConfig(res.optJSONObject("cfg"));
        }
        if (!TextUtils.isEmpty(res.optString("sid"))) {
            String sessionId = res.optString("sid");
            sdkManager.setProp("prop.da.session", sessionId);
        }
    }

    /**
     * Removes and returns one candidate, or null. If the head has an order, entries are taken
     * strictly from the front until one passes its aid's gap (gapSec since limitSec) and cap (mode
     * 1 needs count below cap). Rejected entries are discarded, including any 999999 entries
     * behind them, and an emptied list gives null. The weighted pick below runs only when the head
     * already has order 999999.
     */
    public final Candidate pickCandidate(ArrayList<Candidate> candidates, boolean pick) {
        if (candidates.size() == 0) {
            return null;
        }
        if (candidates.get(0).order != 999999) {
            do {
                PolicyItem policy = config.policyMap.get(candidates.get(0).code.aid);
                Candidate can = candidates.remove(0);
                if ((policy.limit.gapSec <= 0 || System.currentTimeMillis() / 1000L - policy.limitSec >= policy.limit.gapSec)
                        && (policy.mode != 1 || policy.count < policy.cap)) {
                    return can;
                }
            } while (candidates.size() > 0);
            if (candidates.size() == 0) {
                return null;
            }
        }
        HashMap<Integer, WeightGroup> buckets = new HashMap<>();
        String weightLog = "";
        int totalWeight = 0;
        for (int i = 0; i < candidates.size(); i++) {
            CodeInfo code = candidates.get(i).code;
            PolicyItem policy = config.policyMap.get(code.aid);
            // With pick set, the first candidate whose policy has mode bit 1 and is under cap is
            // taken directly. playCandidates passes true, and so do preloads on positions up to 4.
            if (pick && policy.count < policy.cap && (policy.mode & 1) > 0) {
                return candidates.remove(i);
            }
            if ((policy.mode & 2) > 0) {
                if (buckets.get(code.aid) == null) {
                    buckets.put(code.aid, new WeightGroup());
                    totalWeight += buckets.get(code.aid).weight = policy.weight;
                    weightLog = weightLog + " [" + code.aid + "] w" + policy.weight;
                }
                buckets.get(policy.aid).items.add(new WeightIndex(i, candidates.get(i)));
            }
        }
        // Same weighted draw as in popPreload: an aid is chosen with probability weight /
        // totalWeight, then one of its candidates uniformly. Candidates whose policy lacks mode
        // bit 2 are never drawn here, and a total weight of 0 gives null.
        int rand = (int) Math.floor(Math.random() * totalWeight);
        for (Integer aid : buckets.keySet()) {
            ArrayList<WeightIndex> items = buckets.get(aid).items;
            if (rand < buckets.get(aid).weight) {
                int pickIndex = (int) Math.floor(Math.random() * items.size());
                return candidates.remove(items.get(pickIndex).index.intValue());
            }
            rand -= buckets.get(aid).weight;
        }
        return null;
    }

    /**
     * Draws candidates through pickCandidate until one passes every skip rule. The candidate must
     * not be the code now playing, and its aid's wait after a throttle reply must be over. For aid
     * 4 its per-code wait in cdsConfig must also be over. Its aid must have no load in flight
     * unless the aid may load in parallel, and its cid must not be queued. Skipped candidates are
     * consumed and logged, and null means the list ran out.
     */
    public final Candidate pickPreloadCandidate(String logTag, int pos, ArrayList<Candidate> candidates) {
        while (true) {
            Candidate can = pickCandidate(candidates, isPreloadPos(pos));
            if (can == null) {
                return null;
            }
            Candidate playCan = getPlayingCandidate(pos);
            String skip = null;
            if (playCan != null && playCan.code.cid == can.code.cid) {
                skip = "[p" + pos + "] [t" + logTag + "] skip by cid " + can.code.cid + " playing";
            } else {
                PolicyItem policy = config.policyMap.get(can.code.aid);
                if (policy.limit.gapSec > 0 && System.currentTimeMillis() / 1000L - policy.limitSec < policy.limit.gapSec) {
                    skip = "[p" + pos + "] [t" + logTag + "] skip by cid " + can.code.cid + " limitGap" + policy.limit.gapSec;
                } else if (policy.limit.codeGapSec > 0 && can.code.aid == 4 && cdsConfig.cdsMap.get(can.code.cid) != null
                        && System.currentTimeMillis() / 1000L - cdsConfig.cdsMap.get(can.code.cid).intValue() < policy.limit.codeGapSec) {
                    skip = "[p" + pos + "] [t" + logTag + "] skip by cid " + can.code.cid + " c_limitGap"
                            + policy.limit.codeGapSec;
                } else {
                    ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
                    if (queue != null && queue.size() > 0) {
                        // whether this sdk may load several codes at once
                        boolean parallel;
                        int type = policy.limit.type;
                        // A configured type of 0 or above decides directly, and only 1 allows
                        // parallel loads. The default -1 falls back to the aid list 1, 4 and 13.
                        if (type >= 0) {
                            parallel = type == 1;
                        } else {
                            int aid = can.code.aid;
                            parallel = aid == 1 || aid == 4 || aid == 13;
                        }
                        for (int i = 0; i < queue.size(); i++) {
                            if (!parallel && queue.get(i).candidate.code.aid == can.code.aid && !queue.get(i).ready) {
                                skip = "[p" + pos + "] [t" + logTag + "] skip by sdk " + can.code.aid + " busy";
                                break;
                            }
                            if (queue.get(i).candidate.code.cid == can.code.cid) {
                                skip = "[p" + pos + "] [t" + logTag + "] skip by code " + can.code.cid
                                        + (queue.get(i).ready ? " loaded" : " loading");
                                break;
                            }
                        }
                    }
                }
            }
            if (skip == null) {
                return can;
            }
            logDebug(skip);
        }
    }

    /**
     * Starts a preload run for pos, and a refused run still notifies the callback with false. The
     * day counter is whole days since the epoch in UTC. When it changes, every policy's count and
     * totalCount reset, and naCount resets too. In cache mode a run that finds another one busy is
     * queued. Otherwise up to preloadLimits loads start, and onPreloadStep handles each reply.
     */
    public void preloadAd(int pos, int up, int mode, SimpleCallback callback) {
        if (!canPreload(pos)) {
            logDebug("skip [p" + pos + "] pre cannot");
            notifyPreload(pos, false, null, callback);
            return;
        }
        // Resumed runs use mode retryPosType and keep the number their original call took.
        if (mode != retryPosType) {
            sendSeq += 1L;
            logDebug("++[p" + pos + "] pre [sn" + sendSeq + "] cnt" + countValidPreload(pos));
        }
        dropExpiredPreload(pos);
        int today = (int) Math.floor(System.currentTimeMillis() / 86400000L);
        DaConfig data = this.config;
        if (data.today != today) {
            data.today = today;
            for (Integer aid : data.policyMap.keySet()) {
                this.config.policyMap.get(aid).count = 0;
                this.config.policyMap.get(aid).totalCount = 0;
            }
            this.config.naCount = 0;
        }
        if (cacheEnabled && cacheBusyPos > 0) {
            logDebug("[p" + pos + "] pre [sn" + sendSeq + "] cache ");
            cacheQueue.add(new CacheEntry(pos, up, callback));
        } else {
            if (preloadQueues.get(pos) == null) {
                preloadQueues.put(pos, new ArrayList<>());
            }
            long startTime = System.currentTimeMillis();
            Integer started = 0;
            AtomicInteger doneCount = new AtomicInteger();
            AtomicInteger failCount = new AtomicInteger();
            AtomicBoolean anySucc = new AtomicBoolean(false);
            long seq = sendSeq;
            // Set before any load starts, so that in cache mode further preloadAd calls queue
            // until onPreloadStep clears the flag.
            cacheBusyPos = pos;
            double prevPrice = getCurPrice(pos);
            PreloadDoneCallback[] step = {null};
            // the number of preloads started, read when they answer
            AtomicInteger expected = new AtomicInteger();
            step[0] = (ok, can, tag, failNum) -> onPreloadStep(doneCount, failCount, anySucc, expected, pos, up, startTime,
                    step, seq, prevPrice, callback, ok, can, tag, failNum);
            // recordPreloadStart runs before loadPreloaded returns, so canPreload sees each new
            // in-flight load. A start that records nothing is still bounded by the limit. Example
            // with min 1 and limit 2: the first start puts one load in flight, canPreload turns
            // false, and only one load starts.
            while (canPreload(pos) && started.intValue() < preloadLimits.get(pos).intValue()) {
                started = started.intValue() + 1;
                expected.incrementAndGet();
                loadPreloaded(preloadCountKey(pos), pos, up, step[0], seq);
            }
            // When nothing started, a single failed reply is simulated so that the callback, the
            // cache queue and the end-of-run steps still run.
            if (started.intValue() == 0) {
                step[0].invoke(false, null, preloadCountKey(pos), 1);
            }
        }
    }

    /**
     * Marks the queued entry with the same cid as ready at readyTime. When none exists it adds a
     * ready entry and re-sorts, as happens when a played entry is put back after a refused begin.
     * Always returns true, so callers always decrease the in-flight count afterwards.
     */
    public final boolean markPreloadOk(int pos, Candidate can, long readyTime, long seq) {
        if (preloadQueues.get(pos) == null) {
            preloadQueues.put(pos, new ArrayList<>());
        }
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        for (int i = 0; i < queue.size(); i++) {
            if (can.code.cid == queue.get(i).candidate.code.cid) {
                queue.get(i).ready = true;
                queue.get(i).readyTime = readyTime;
                logDebug("[p" + pos + "][wt] + pre ok " + can.code.codes.get(0) + " cnt" + countValidPreload(pos));
                return true;
            }
        }
        PreloadEntry added = new PreloadEntry(can.code.codes.get(0), true, can, seq);
        added.readyTime = readyTime;
        queue.add(added);
        Comparator<PreloadEntry> comparator = getThreshold(pos) != null
                ? (ca, cb) -> Double.compare(cb.candidate.price, ca.candidate.price)
                : (ca, cb) -> ca.candidate.order - cb.candidate.order;
        Collections.sort(queue, comparator);
        logDebug("[p" + pos + "][wt] + pre ok ! " + can.code.codes.get(0) + " cnt" + countValidPreload(pos));
        return true;
    }

    /**
     * Plays a loaded code through the SDK and forwards the reply fields r, msg and ex to
     * nextCallback. Types 10 and 12 need a nonzero uiScale; without it, nextCallback gets status 8
     * with a fixed message and nothing is played. params is copied before editing, so the scaling
     * is not written back into the code.
     */
    public final void playCandidate(long seq, Candidate can, StepCallback nextCallback, long seq2, boolean preload) {
        CodeInfo code = can.code;
        int at = code.at;
        JSONObject dat = null;
        if (at != 10 && at != 12 || this.uiScale != 0.0) {
            PlayCallback callback = sdkResult -> {
                nextCallback.invoke(sdkResult.optInt("r"), sdkResult.optString("msg"), sdkResult.optJSONObject("ex"));
            };
            if (code.params != null) {
                try {
                    dat = new JSONObject(code.params.toString());
                    if (code.at == 10) {
                        // Type 10 coordinates are scaled and floored. Example: x 100 at scale 1.5
                        // sends 150, and x 3 at scale 0.5 sends 1. Type 2 codes get "it" set to 0.
                        dat.put("x", (int) Math.floor(dat.optInt("x") * this.uiScale));
                        dat.put("y", (int) Math.floor(dat.optInt("y") * this.uiScale));
                        dat.put("w", (int) Math.floor(dat.optInt("w") * this.uiScale));
                        dat.put("h", (int) Math.floor(dat.optInt("h") * this.uiScale));
                    } else if (code.at == 2) {
                        dat.put("it", 0);
                    }
                } catch (JSONException e) {
                    logDebug("json_err:" + e.toString());
                }
            }
            // The price is truncated to an int for the SDK.
            sdkManager.play(code.aid, code.at, code.codes.get(0), new PlayAdapter(this, callback),
                    dat != null ? dat.toString() : null, seq, seq2, preload, (int) can.price);
            return;
        }
        nextCallback.invoke(8, "\u672a\u8bbe\u7f6euiScale", null);
    }

    /**
     * Loads one code through the SDK and reports through callback with a LogRecord. A null
     * candidate fails with status 4 "no code". Types 10 and 12 without a positive uiScale fail
     * with status 8 before anything is queued. Otherwise the start is recorded first, so the queue
     * shows the load, and onPreloadReply later settles the entry and the count.
     */
    public final void preloadCandidate(int pos, Candidate can, long seq, PreloadCallback callback, boolean noNext) {
        LogRecord log = new LogRecord();
        if (can != null) {
            CodeInfo code = can.code;
            log.source = code.aid;
            log.type = code.at;
            log.code = code.cid;
            log.tag = code.codes.get(0);
            if ((code.at == 10 || code.at == 12) && this.uiScale <= 0.0) {
                log.duration = 0L;
                log.status = 8;
                log.msg = "\u672a\u8bbe\u7f6eScele";
                callback.invoke(false, log);
                return;
            }
            long startTime = System.currentTimeMillis();
            recordPreloadStart(pos, can, seq);
            PlayCallback listener = result -> onPreloadReply(log, startTime, pos, can, seq, noNext, callback, code, result);
            JSONObject dat = null;
            if (code.params != null) {
                try {
                    dat = new JSONObject(code.params.toString());
                    if (code.at == 10) {
                        dat.put("x", (int) Math.floor(dat.optInt("x") * this.uiScale));
                        dat.put("y", (int) Math.floor(dat.optInt("y") * this.uiScale));
                        dat.put("w", (int) Math.floor(dat.optInt("w") * this.uiScale));
                        dat.put("h", (int) Math.floor(dat.optInt("h") * this.uiScale));
                    } else if (code.at == 2) {
                        dat.put("it", 0);
                    }
                } catch (JSONException e) {
                    logDebug("json_err:" + e.toString());
                }
            }
            sdkManager.preload(code.aid, code.at, code.codes.get(0), new PreloadAdapter(this, listener),
                    dat != null ? dat.toString() : null, seq, can.ct, can.bt);
        } else {
            log.status = 4;
            log.msg = "no code";
            callback.invoke(false, log);
        }
    }

    /**
     * Routes a load. A code the SDK already reports as loaded is loaded plainly. Params bid 1 asks
     * the server for a price first: aid 4 goes through requestBidGdt, aid 12 through
     * requestBidSig, and any other aid fails with status 8 "not support". Params bid 2 loads
     * plainly, then onPreloadBid checks the SDK's price. Anything else, including a null
     * candidate, loads plainly.
     */
    public final void dispatchBid(String tag, int pos, Candidate can, long seq, PreloadCallback callback, boolean noNext) {
        if (can != null) {
            CodeInfo code = can.code;
            if (sdkManager.isPreload(code.aid, code.at, code.codes.get(0))) {
                preloadCandidate(pos, can, seq, callback, false);
                return;
            }
        }
        if (can != null) {
            JSONObject params = can.code.params;
            if (params != null && params.has("bid")) {
                if (can.code.params.optInt("bid") == 1) {
                    BidSigCallback onPrice = (bt, ct, price) -> onBidPrice(pos, can, callback, tag, seq, bt, ct, price);
                    CodeInfo code = can.code;
                    int aid = code.aid;
                    if (aid != 4) {
                        if (aid != 12) {
                            LogRecord log = new LogRecord();
                            log.source = aid;
                            log.type = code.at;
                            log.code = code.cid;
                            log.tag = code.codes.get(0);
                            log.status = 8;
                            log.msg = "not support";
                            callback.invoke(false, log);
                            return;
                        }
                        // The start is recorded before the price request, so the code counts as
                        // loading while it waits. onBidPrice removes this entry again before the
                        // real load.
                        recordPreloadStart(pos, can, seq);
                        requestBidSig(pos, can, onPrice);
                        return;
                    }
                    recordPreloadStart(pos, can, seq);
                    requestBidGdt(pos, can, seq, onPrice);
                    return;
                }
                if (can.code.params.optInt("bid") == 2) {
                    preloadCandidate(pos, can, seq, (ok, log) -> onPreloadBid(pos, can, callback, noNext, ok, log), noNext);
                    return;
                }
            }
        }
        preloadCandidate(pos, can, seq, callback, false);
    }

    /**
     * Works in price mode only. Loads codes priced above price and up to the current price, one
     * after another through bidUp, until one is accepted or the list runs out; onTryHigherDone
     * then settles the round. Stops early once the position's tryCounts has reached a positive
     * maxTryUp. Without a threshold or without candidates, the callback gets false.
     */
    public final void tryHigherEcpm(int pos, int up, double price, SimpleCallback callback) {
        if (getThreshold(pos) == null) {
            if (callback != null) {
                callback.invoke(false, null);
            }
            return;
        }
        int maxTries = getThreshold(pos).maxTryUp;
        if (maxTries > 0 && tryCounts.get(pos).intValue() >= maxTries) {
            logDebug("@@ [p" + pos + "] pre _ecpmTryUp stop by pu2");
            if (callback != null) {
                callback.invoke(false, null);
            }
            return;
        }
        sendSeq += 1L;
        logDebug("[p" + pos + "] pre [sn" + sendSeq + "]  _tryHigherEcpm " + getCurPrice(pos) + " vs " + price);
        ArrayList<Candidate> candidates = getCandidates(groupId, pos, up, price);
        if (candidates.size() > 0) {
            ArrayList<LogRecord> seqLogs = new ArrayList<>();
            long seq = nextSeq(pos);
            AtomicInteger succCount = new AtomicInteger();
            double prevPrice = getCurPrice(pos);
            // next holds the step so onHigherPreloaded can start the following attempt. Each
            // attempt is started from the previous attempt's callback.
            Runnable[] next = {null};
            SimpleCallback done = (ok, can) -> onTryHigherDone(seqLogs, pos, succCount, prevPrice, up, callback, ok, can);
            BidCallback step = (ok, can, log) -> onHigherPreloaded(seq, seqLogs, pos, succCount, done, candidates, next, ok,
                    can, log);
            next[0] = () -> bidUp(pos, candidates, seq, step);
            next[0].run();
        } else if (callback != null) {
            callback.invoke(false, null);
        }
    }

    /**
     * Stores price and the current time as the last bid result in this aid's stats for pos. It
     * then persists the whole bid config under "prop.da.bid" with the keys BidConfig.parse reads.
     * code must be aid 4 or 12, because getBidStat returns null otherwise.
     */
    public final void updateBidPrice(int pos, CodeInfo code, double price) {
        PosStats stat = getBidStat(pos, code);
        stat.prices.get(pos).prevE = price;
        stat.prices.get(pos).prevTs = System.currentTimeMillis();
        BidConfig data = bidConfig;
        JSONObject json = new JSONObject();
        try {
            json.put("en", data.enabled);
            PosStats s4 = data.s4;
            if (s4 != null) {
                json.put("s_4", s4.toJson());
            }
            PosStats s12 = data.s12;
            if (s12 != null) {
                json.put("s_12", s12.toJson());
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        sdkManager.setProp("prop.da.bid", json.toString());
    }

    /**
     * Handles one attempt of preloadWith. The LogRecord gets the run seq as its time and its index
     * in seqLogs. In order mode a success ends the chain. In price mode a success first raises the
     * current price and must then pass isCandidateOk; a rejected code is removed and dropped in
     * the SDK with "[no app]". A price-mode failure other than status 5 also raises the price to
     * the failed candidate's price.
     */
    private void onPreloadWithResult(long seq, ArrayList<LogRecord> seqLogs, int pos, Candidate can, ListCallback callback,
            ArrayList<Candidate> candidates, String tag, boolean ok, LogRecord log) {
        log.time = seq;
        log.index = seqLogs.size();
        seqLogs.add(log);
        if (ok) {
            if (getThreshold(pos) == null) {
                callback.invoke(true, can, seqLogs);
                return;
            }
            // getRecentPrice is the current price minus one unit, so the new price becomes
            // max(previous level, this price) + unit.
            updatePosPrice(pos, Math.max(getRecentPrice(pos), can.price));
            if (isCandidateOk(pos, can)) {
                callback.invoke(true, can, seqLogs);
                return;
            }
            log.msg = "[no app]";
            takePreload(pos, can, false, "[no app]");
            CodeInfo code = can.code;
            sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
        } else if (can != null && getThreshold(pos) != null && log.status != 5) {
            updatePosPrice(pos, can.price);
        }
        // A null candidate means the picker has run out, so the chain ends here instead of drawing
        // again.
        if (can != null && candidates.size() > 0) {
            preloadWith(tag, pos, candidates, seq, seqLogs, callback);
        } else {
            callback.invoke(false, null, seqLogs);
        }
    }

    /**
     * Applies the init reply. Thresholds (c0, c1, c3), keys (c2) and bid settings (c4) are stored
     * before applyConfig, because the code split reads bidConfig and thresholdConfig. initSdks
     * runs after applyConfig, so every aid of the current policies is initialized. A non-OK or
     * missing reply only reports false.
     */
    private void onInitReply(InitCallback callback, int status, JSONObject res, long used) {
        initRunning = false;
        logDebug(" <- DA_INIT used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            initOk = true;
            JSONObject c0 = res.optJSONObject("c0");
            if (c0 != null) {
                thresholdConfig = ThresholdConfig.parse(c0);
            } else {
                thresholdConfig = null;
            }
            // c1 carries minGap and maxCount. A missing block keeps the previous values.
            applyThresholds(res.optJSONObject("c1"));
            JSONObject c2 = res.optJSONObject("c2");
            if (c2 != null) {
                Iterator<String> it = c2.keys();
                while (it.hasNext()) {
                    String keyName = it.next();
                    JSONObject item = c2.optJSONObject(keyName);
                    AdKey adKey;
                    if (item == null) {
                        adKey = null;
                    } else {
                        adKey = new AdKey();
                        adKey.id = item.optString("id");
                        adKey.key = item.optString("key");
                    }
                    adKeys.put(Integer.parseInt(keyName), adKey);
                }
            }
            JSONObject c3 = res.optJSONObject("c3");
            if (c3 != null) {
                // Server types 2, 3, 4, 6, 9 and 10 map through CodeInfo.mapType to positions 6,
                // 9, 12, 1, 2 and 8.
                Integer[] keys = {2, 3, 4, 6, 9, 10};
                for (int i = 0; i < 6; i++) {
                    Integer key = keys[i];
                    JSONObject t = c3.optJSONObject("t" + key);
                    if (t != null) {
                        int type = CodeInfo.mapType(key.intValue());
                        thresholds.put(type, ThresholdConfig.parse(t));
                        tryCounts.put(type, 0);
                    }
                }
            }
            JSONObject c4 = res.optJSONObject("c4");
            // Bidding is switched off on the current object first, so a reply without c4.bid
            // disables it while keeping the stored stats.
            bidConfig.enabled = false;
            if (c4 != null) {
                JSONObject bid = c4.optJSONObject("bid");
                if (bid != null) {
                    bidConfig = BidConfig.parse(bid);
                }
            }
            JSONObject versionJson = new JSONObject();
            try {
                versionJson.put("v", config.version);
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
            // Without a cfg block the stored version is passed back, so only the per-position
            // split and the price setup rerun.
            applyConfig(res.optJSONObject("cfg") != null ? res.optJSONObject("cfg") : versionJson);
            if (!TextUtils.isEmpty(res.optString("sid"))) {
                String sessionId = res.optString("sid");
                sdkManager.setProp("prop.da.session", sessionId);
            }
            serverFlags = res.optInt("f");
            initSdks();
            String token = res.optString("u");
            sdkManager.setProp("prop.da.uToken", token);
            JSONObject pc = res.optJSONObject("pc");
            if (pc != null) {
                // pc.p entries give per-position min and limit (ps and cc, default 1), keyed by
                // mapType of t. Cache mode (m 1) caps every min count at 1.
                skipGroupSize = pc.optInt("sg");
                playTimeout = pc.optInt("mt", 3000);
                JSONArray ps = pc.optJSONArray("p");
                if (ps != null) {
                    for (int i = 0; i < ps.length(); i++) {
                        JSONObject item = ps.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        int type = CodeInfo.mapType(item.optInt("t"));
                        preloadMinCounts.put(type, item.optInt("ps", 1));
                        preloadLimits.put(type, item.optInt("cc", 1));
                    }
                }
                if (pc.optInt("m") == 1) {
                    cacheEnabled = true;
                    for (Integer pos : preloadMinCounts.keySet()) {
                        if (preloadMinCounts.get(pos).intValue() > 1) {
                            preloadMinCounts.put(pos, 1);
                        }
                    }
                }
            } else {
                // Without pc the skipping, timeout and cache settings return to their defaults,
                // but per-position counts set by an earlier reply stay.
                skipGroupSize = 0;
                playTimeout = 3000;
                cacheEnabled = false;
            }
            if (res.optJSONObject("ext") != null && res.optJSONObject("ext").optJSONObject("p") != null) {
                sdkManager.setProp("cmd.open.proxy", res.optJSONObject("ext").toString());
            }
            if (res.optInt("acid") > 0) {
                acid = res.optInt("acid");
            }
            if (callback != null) {
                callback.invoke(true, res.optString("_vvv"));
            }
        } else {
            if (callback != null) {
                callback.invoke(false, null);
            }
        }
    }

    /**
     * Settles one SDK load reply; r 2 means success, and r 4 with msg "timeout" is rewritten as r
     * 5 with an empty message. The queue entry is marked ready on success or removed on failure,
     * and the in-flight count drops when either step changed something. Codes with bid 2 take
     * their price from the SDK, and codes with bid 1 send a win or loss report. Failures on
     * positions up to 4 may start an aid-wide or a per-code wait.
     */
    private void onPreloadReply(LogRecord log, long startTime, int pos, Candidate can, long seq, boolean noNext,
            PreloadCallback callback, CodeInfo code, JSONObject result) {
        try {
            if (result.optInt("r") == 4 && "timeout".equals(result.optString("msg"))) {
                result.put("r", 5);
                result.put("msg", "");
            }
            log.duration = System.currentTimeMillis() - startTime;
            log.status = result.optInt("r");
            log.ex = ExtraInfo.parse(result.optJSONObject("ex"));
            JSONObject siJson = result.optJSONObject("Si");
            SiInfo si;
            if (siJson == null) {
                si = null;
            } else {
                si = new SiInfo();
                si.seq = siJson.optLong("S");
                si.type = siJson.optString("t");
                si.bt = siJson.optString("bt");
            }
            log.si = si;
            boolean changed;
            if (result.optInt("r") != 2) {
                changed = takePreload(pos, can, false, "[fail]") != null;
            } else {
                changed = markPreloadOk(pos, can, System.currentTimeMillis(), seq);
            }
            if (changed) {
                decreasePreloadCount(pos);
            }
            JSONObject params = can.code.params;
            if (params == null || params.optInt("bid") != 1) {
                if (params != null && params.optInt("bid") == 2) {
                    CodeInfo info = can.code;
                    can.price = sdkManager.getBidEcpm(info.aid, info.at, info.codes.get(0));
                    if (2 == result.optInt("r")) {
                        log.msg = "" + can.price;
                    }
                }
            } else {
                int r = result.optInt("r");
                if (r == 2) {
                    SiInfo bidSi = log.si;
                    // A bid-1 success counts only when the SDK echoes the bid's sequence in Si.
                    // Otherwise r becomes 8 "err Si", and the reply is treated as a failure below.
                    if (bidSi == null || seq != bidSi.seq) {
                        result.put("r", 8);
                        result.put("msg", "err Si");
                    } else {
                        String bt = bidSi.bt;
                        if (bt != null) {
                            can.bt = bt;
                        }
                        log.msg = "" + can.price;
                        // Bid rounds set noNext, and onBidsDone reports their wins after trimming.
                        if (!noNext) {
                            reportBidResult(true, can, 0);
                        }
                    }
                } else if (r == 4) {
                    reportBidResult(false, can, 3);
                } else if (r == 5) {
                    reportBidResult(false, can, 2);
                } else {
                    reportBidResult(false, can, 10001);
                }
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
            e.printStackTrace();
        }
        if (result.optInt("r") == 2) {
            can.extra = log.ex;
            can.si = log.si;
            logDebug("[p" + pos + "] shell_preload " + can.code.aid + can.code.codes + " ok");
            callback.invoke(true, log);
        } else {
            if (result.optInt("r") != 5 && isPreloadPos(pos)) {
                PolicyItem policy = config.policyMap.get(code.aid);
                // A failure message containing the fixed marker text starts the aid-wide wait.
                // limitSec is set to the current time in seconds, and pickCandidate and
                // pickPreloadCandidate skip the aid for gapSec.
                if (policy.limit.gapSec > 0 && result.optString("msg", "").contains("\u9891\u7e41")) {
                    policy.limitSec = (int) (System.currentTimeMillis() / 1000L);
                }
                // The "102006" marker on aid 4 starts a per-code wait, which is stored and
                // persisted in cdsConfig.
                if (policy.limit.codeGapSec > 0 && can.code.aid == 4 && result.optString("msg", "").contains("102006")) {
                    cdsConfig.cdsMap.put(can.code.cid, (int) (System.currentTimeMillis() / 1000L));
                    CdsConfig cds = cdsConfig;
                    JSONObject json = new JSONObject();
                    try {
                        JSONObject cdsJson = new JSONObject();
                        for (Integer cid : cds.cdsMap.keySet()) {
                            cdsJson.put("" + cid, cds.cdsMap.get(cid));
                        }
                        json.put("cds", cdsJson);
                    } catch (JSONException e) {
                        logDebug("json_err:" + e.toString());
                    }
                    sdkManager.setProp("prop.da.cfg4.v1", json.toString());
                }
            }
            log.msg = result.optString("msg", "");
            logDebug("[p" + pos + "] shell_preload " + can.code.aid + can.code.codes + " fail" + result.optInt("r"));
            callback.invoke(false, log);
        }
    }

    /**
     * Handles a server bid price. The loading entry recorded in dispatchBid is removed first,
     * because preloadCandidate records a fresh one. A null bt means no bid and fails with status
     * 4. When something is ready, a bid below the cheapest ready price fails with status 7 and
     * loss reason 1; the check is skipped when nothing is ready, because priceOf then returns -1.
     * Every other bid loads with the bid tokens attached.
     */
    private void onBidPrice(int pos, Candidate can, PreloadCallback callback, String tag, long seq, String bt, String ct,
            double price) {
        if (takePreload(pos, can, true, "[succ]") != null) {
            decreasePreloadCount(pos);
        }
        if (bt != null) {
            can.bt = bt;
            can.ct = ct;
            can.price = price;
            double floorE = priceOf(pos, 0);
            if (countValidPreload(pos) > 0 && price < floorE) {
                LogRecord log = new LogRecord();
                CodeInfo code = can.code;
                log.source = code.aid;
                log.type = code.at;
                log.code = code.cid;
                log.tag = code.codes.get(0);
                log.status = 7;
                log.msg = "bid cheap" + can.price + "<" + floorE;
                callback.invoke(false, log);
                reportBidResult(false, can, 1);
            } else {
                preloadCandidate(pos, can, seq, callback, false);
            }
        } else {
            LogRecord log = new LogRecord();
            CodeInfo code = can.code;
            log.source = code.aid;
            log.type = code.at;
            log.code = code.cid;
            log.tag = code.codes.get(0);
            log.status = 4;
            log.msg = "no code";
            callback.invoke(false, log);
        }
    }

    /**
     * One step of tryHigherEcpm: draws the next candidate and loads it directly, without a bid
     * request. When the list is exhausted, the null candidate comes back as a "no code" failure.
     */
    private void bidUp(int pos, ArrayList<Candidate> candidates, long seq, BidCallback callback) {
        Candidate can = pickPreloadCandidate("up", pos, candidates);
        preloadCandidate(pos, can, seq, (ok, log) -> callback.invoke(ok, can, log), false);
    }

    /**
     * One step of a bid round. Draws candidates until one has usable stats, then dispatches it
     * with noNext true, so win reports wait for onBidsDone. Stats are usable when the last bid
     * beat the cheapest ready price or when the cooldown has passed since that bid. Candidates
     * without stats are skipped, and an exhausted list runs done.
     */
    private void tryBid(int pos, ArrayList<Candidate> candidates, long seq, BidCallback callback, Runnable done) {
        while (true) {
            Candidate can = pickPreloadCandidate("bid", pos, candidates);
            if (can != null) {
                PosStats stat = getBidStat(pos, can.code);
                boolean usable = false;
                double limitPrice = priceOf(pos, 0);
                if (stat != null) {
                    // Example: a prevE of 80 against a cheapest ready price of 120, with cooldown
                    // 21600, stays skipped until 6 h after the last bid. A fresh stat holds 200000
                    // and always passes.
                    if (stat.prices.get(pos).prevE > limitPrice
                            || System.currentTimeMillis() - stat.prices.get(pos).prevTs > stat.cooldown * 1000) {
                        usable = true;
                    } else {
                        logDebug("[bid] disable " + can.code.codes.get(0) + " e" + can.price + " vs " + limitPrice + " cd"
                                + (System.currentTimeMillis() - stat.prices.get(Integer.valueOf(pos)).prevTs) / 1000L + " vs "
                                + stat.cooldown);
                    }
                }
                if (!usable) {
                    continue;
                }
            }
            if (can != null) {
                dispatchBid("bid", pos, can, seq, (ok, log) -> callback.invoke(ok, can, log), true);
            } else {
                done.run();
            }
            return;
        }
    }

    /**
     * Handles SDK play events for positions up to 4. Code 6 counts a click, 9 records the show
     * time, and 12 sends a repeat report whose answer is ignored; any other code ends the play.
     * For statuses 2 and 3 the aid's totalCount grows, and for types 5, 6, 8 and 9 its daily cap
     * counter grows too and is saved. reportEnd then sends the result, and onEndResult handles the
     * reply.
     */
    private void onPlayReply(PlayResult result, long startTime, long showId, int group, int pos, int up, Candidate can,
            ArrayList<Candidate> candidates, EndCallback endCallback, int code, String msg, JSONObject ex) {
        if (code != 6) {
            if (code != 9) {
                if (code != 12) {
                    result.status = code;
                    result.msg = msg;
                    result.duration = System.currentTimeMillis() - startTime;
                    result.hasMore = candidates.size() > 0 ? 1 : 0;
                    result.at = can.code.at;
                    result.ex = can.extra = ExtraInfo.parse(ex);
                    int status = result.status;
                    if (status != 2 && status != 3) {
                        int aid = can.code.aid;
                    } else {
                        // Applies to positions 3 and 4 in price mode. A shown candidate with extra
                        // data, no fieldC and a price of at least minGap raises naCount. When
                        // naCount reaches maxCount, queued entries that do have fieldC are removed
                        // and dropped in the SDK. The loop walks backwards so removals keep the
                        // remaining indexes valid.
                        if (isBidPos(pos) && getThreshold(pos) != null) {
                            ExtraInfo extra = can.extra;
                            if (extra != null && extra.fieldC == null && can.price >= minGap) {
                                if (++config.naCount >= maxCount) {
                                    ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
                                    for (int i = queue.size() - 1; i >= 0; i--) {
                                        Candidate old = queue.get(i).candidate;
                                        ExtraInfo oldExtra = old.extra;
                                        if (oldExtra != null && oldExtra.fieldC != null) {
                                            logDebug("[noapp] drop:" + old.code.codes.get(0));
                                            queue.remove(i);
                                            CodeInfo oldCode = old.code;
                                            sdkManager.dropPreload(oldCode.aid, oldCode.at, oldCode.codes.get(0));
                                        }
                                    }
                                }
                                saveConfig();
                            }
                        }
                        PolicyItem policy = config.policyMap.get(can.code.aid);
                        if (policy != null) {
                            policy.totalCount++;
                        }
                        CodeInfo info = can.code;
                        int at = info.at;
                        if (at == 5 || at == 6 || at == 8 || at == 9) {
                            PolicyItem policy2 = config.policyMap.get(info.aid);
                            if (policy2 != null) {
                                policy2.count++;
                            }
                            saveConfig();
                        }
                    }
                    reportEnd(result, endCallback);
                } else {
                    reportAgain(showId, group, pos, up, can, (ok, value, hasSi, retry) -> {
                    });
                }
            } else {
                result.showDuration = System.currentTimeMillis() - startTime;
            }
        } else {
            result.clickCount++;
        }
    }

    /**
     * Handles the begin reply. If the aid has vanished from the policies meanwhile, the play is
     * aborted with status 7. On success, value is the show id: the entry leaves the queue and
     * playback starts. A refusal with retry drops the code and tries the next candidate. Other
     * refusals end the play. A value of -1 gives status 10 and -2 gives status 11 with the wait in
     * seconds; both put the entry back as ready. Any other value gives status 0.
     */
    private void onBeginReply(Candidate can, int pos, PlayResult result, ShowCallback showCallback, BeginCallback beginCallback,
            FailCounter failCounter, int group, int up, ArrayList<Candidate> candidates, long startTime, PreloadEntry entry,
            boolean ok, long value, boolean hasSi, boolean retry) {
        if (config.policyMap.get(can.code.aid) == null) {
            logDebug(" doplay cfg change");
            playStates.remove(Integer.valueOf(pos));
            CodeInfo code = can.code;
            sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
            result.status = 7;
            showCallback.invoke(result);
        } else if (ok) {
            result.value = value;
            if (takePreload(pos, can, true, "[succ]") != null) {
                decreasePreloadCount(pos);
            }
            beginCallback.invoke(value, hasSi);
        } else {
            playStates.remove(Integer.valueOf(pos));
            if (retry) {
                CodeInfo code = can.code;
                sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
                failCounter.failCount++;
                logDebug(" retry failCnt" + failCounter.failCount + " " + value);
                playCandidates(group, pos, up, showCallback, candidates, failCounter, startTime);
            } else {
                if (value == -1L) {
                    result.status = 10;
                    if (entry != null) {
                        markPreloadOk(pos, entry.candidate, entry.readyTime, entry.seq);
                    }
                } else if (value != -2L) {
                    result.status = 0;
                } else {
                    result.status = 11;
                    // Example: when a WAIT reply with d 30 has just arrived, this gives 29 or 30,
                    // because the remaining ms are truncated to seconds.
                    result.value = (long) Math.floor((busyUntil - System.currentTimeMillis()) / 1000L);
                    result.msg = "cd" + result.value;
                    if (entry != null) {
                        markPreloadOk(pos, entry.candidate, entry.readyTime, entry.seq);
                    }
                }
                showCallback.invoke(result);
            }
        }
    }

    /**
     * An OK reply also runs the shared handling. When v5 is empty the last non-empty c5 is kept,
     * and the callback receives it.
     */
    private void onIdlReply(IdlCallback callback, int status, JSONObject res, long used) {
        logDebug(" <- idl used " + used + "  " + (res != null ? res.toString() : "err_status " + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
            if (!TextUtils.isEmpty(res.optString("v5"))) {
                idlVersion = res.optString("v5");
                idlConfig = res.optJSONObject("c5");
            }
            callback.invoke(true, idlConfig);
        } else {
            callback.invoke(false, null);
        }
    }

    /**
     * End of a play on a position up to 4. s 0 forces the result to status 2, s 1 counts a failure
     * and retries with the next candidate, and any other s passes the result unchanged. The play
     * state is cleared in every case, and a retry sets a new one.
     */
    private void onEndResult(int pos, FailCounter failCounter, int group, int up, ShowCallback showCallback,
            ArrayList<Candidate> candidates, long startTime, PlayResult result, int s) {
        playStates.remove(Integer.valueOf(pos));
        if (s != 0) {
            if (s == 1) {
                failCounter.failCount++;
                logDebug(" retry failCnt" + failCounter.failCount);
                playCandidates(group, pos, up, showCallback, candidates, failCounter, startTime);
                return;
            }
        } else if (result.status != 2) {
            logDebug(" !! r" + result.status + "->OK");
            result.status = 2;
        }
        showCallback.invoke(result);
    }

    /**
     * Play events of the position 6 banner; 6 counts a click. The first 9 marks the show: status
     * 2, a timer that closes the banner after params "it" seconds, and a show report. Any other
     * code ends the play. After a timed close (showPending), the position loads a higher-priced
     * code and shows it internally without telling the caller. Otherwise any timer is cancelled
     * and the result goes to the caller.
     */
    private void onPlayBaStep(PlayResult result, long startTime, int pos, PreloadEntry[] preloaded, int group, int up,
            boolean hit, JSONObject initJson, Candidate can, ArrayList<Candidate> candidates, ShowCallback showCallback,
            int code, String msg, JSONObject ex) {
        if (code != 6) {
            if (code != 9) {
                playStates.remove(Integer.valueOf(pos));
                if (showPending) {
                    showPending = false;
                    AtomicInteger shown = new AtomicInteger();
                    // The floor passed is defaultPreloadNum (1). shown ensures that only the first
                    // success of this refresh plays, since onTryHigherDone may call back more than
                    // once.
                    tryHigherEcpm(pos, up, defaultPreloadNum,
                            (ok, c) -> onInternalShow(shown, pos, group, up, initJson, ok, c));
                } else {
                    PendingTask task = pendingHandler;
                    if (task != null) {
                        task.pending = false;
                        StreamUtils.mainHandler.removeCallbacks(task);
                        pendingHandler = null;
                    }
                    result.status = code;
                    result.duration = System.currentTimeMillis() - startTime;
                    result.at = can.code.at;
                    result.msg = msg;
                    result.hasMore = candidates.size() <= 0 ? 0 : 1;
                    if (ex != null) {
                        result.ex = ExtraInfo.parse(ex);
                    }
                    showCallback.invoke(result);
                }
            } else if (++result.showCount == 1) {
                result.status = 2;
                result.showDuration = System.currentTimeMillis() - startTime;
                // Any earlier timer is cancelled before a new one is scheduled, so only one close
                // is pending.
                PendingTask task = pendingHandler;
                if (task != null) {
                    task.pending = false;
                    StreamUtils.mainHandler.removeCallbacks(task);
                }
                // closes the banner after the configured "it" seconds
                pendingHandler = new PendingTask() {
                    @Override
                    public void execute() {
                        logDebug("[p" + pos + "] close inveral:" + preloaded[0].candidate.code.params.optInt("it"));
                        showPending = true;
                        if (pos != 6 && pos != 8) {
                            logDebug("[p" + pos + "] close !!");
                        } else {
                            Candidate playing = getPlayingCandidate(pos);
                            if (playing != null) {
                                logDebug("[p" + pos + "] close");
                                CodeInfo info = playing.code;
                                sdkManager.closePlay2(info.aid, info.at, info.codes.get(0));
                                if (playStates.get(pos) != null) {
                                    playStates.remove(Integer.valueOf(pos));
                                }
                            } else {
                                logDebug("[p" + pos + "]close !!");
                            }
                        }
                    }
                };
                // The close delay comes from the played entry's params. preloaded[0] is already
                // set here, either by playBa or by onPlayBaPreloaded.
                long delay = preloaded[0].candidate.code.params.optInt("it") * 1000;
                StreamUtils.mainHandler.postDelayed(pendingHandler, delay);
                reportBaShow(group, pos, up, preloaded[0].candidate, result, hit, (ok, value) -> {
                });
            }
        } else {
            result.clickCount++;
        }
    }

    /**
     * Runs after a banner load and plays the banner only if the position still counts as playing;
     * isPlaying also drops states older than 20 s. Otherwise the state is cleared, and the last
     * attempt's status and message go to the step as the end of the play. The log list is never
     * empty here, because preloadWith records every attempt first.
     */
    private void onPlayBaPreloaded(int pos, PreloadEntry[] preloaded, Candidate[] current, StepCallback nextStep, boolean ok,
            Candidate can, ArrayList<LogRecord> logs) {
        logDebug("-- play ba pre:" + ok);
        if (ok && isPlaying(pos)) {
            playStates.put(pos, new PlayState(System.currentTimeMillis(), can));
            // takePreload removes the just-loaded entry from the queue, because it is being played
            // now.
            preloaded[0] = takePreload(pos, can, false, "");
            current[0] = preloaded[0].candidate;
            playCandidate(preloaded[0].seq, current[0], nextStep, preloaded[0].seq, false);
        } else {
            playStates.remove(Integer.valueOf(pos));
            LogRecord last = logs.get(logs.size() - 1);
            nextStep.invoke(last.status, last.msg, null);
        }
    }

    /**
     * Play events for positions above 4 played through playWithPreload; 6 counts a click. The
     * first 9 of a type 10 code reports status 9 to the caller at once, which makes onPlayFinished
     * skip the refill. Any other code ends the play, and the caller is answered only after the
     * show report's reply.
     */
    private void onPlayOtherStep(PlayResult result, long startTime, Candidate can, ShowCallback showCallback, int pos,
            ArrayList<Candidate> candidates, int group, int up, boolean hit, int code, String msg, JSONObject ex) {
        if (code != 6) {
            if (code != 9) {
                logDebug("-- play Other:" + code);
                playStates.remove(Integer.valueOf(pos));
                result.status = code;
                result.duration = System.currentTimeMillis() - startTime;
                result.at = can.code.at;
                result.msg = msg;
                result.hasMore = candidates.size() <= 0 ? 0 : 1;
                if (ex != null) {
                    result.ex = ExtraInfo.parse(ex);
                }
                reportBaShow(group, pos, up, can, result, hit, (ok, value) -> showCallback.invoke(result));
            } else if (++result.showCount == 1) {
                result.showDuration = System.currentTimeMillis() - startTime;
                if (can.code.at == 10) {
                    result.status = 9;
                    showCallback.invoke(result);
                }
            }
        } else {
            result.clickCount++;
        }
    }

    /**
     * Works like onPlayBaPreloaded, but also applies the position's extra inputs. Positions 11 and
     * 13 replace the code's params with initJson, and position 8 copies x and y into them. Both
     * changes stay on the shared CodeInfo.
     */
    private void onPlayOtherPreloaded(int pos, PreloadEntry[] preloaded, JSONObject initJson, Candidate[] current,
            StepCallback nextStep, boolean ok, Candidate can, ArrayList<LogRecord> logs) {
        logDebug("-- play Other pre:" + ok);
        if (ok && isPlaying(pos)) {
            playStates.put(pos, new PlayState(System.currentTimeMillis(), can));
            preloaded[0] = takePreload(pos, can, false, "");
            if (pos != 8) {
                if (pos == 11 || pos == 13) {
                    preloaded[0].candidate.code.params = initJson;
                }
            } else {
                try {
                    preloaded[0].candidate.code.params.put("x", initJson.optInt("x"));
                    preloaded[0].candidate.code.params.put("y", initJson.optInt("y"));
                } catch (JSONException e) {
                    logDebug("json_err:" + e.toString());
                }
            }
            current[0] = preloaded[0].candidate;
            playCandidate(preloaded[0].seq, current[0], nextStep, preloaded[0].seq, false);
        } else {
            playStates.remove(Integer.valueOf(pos));
            LogRecord last = logs.get(logs.size() - 1);
            nextStep.invoke(last.status, last.msg, null);
        }
    }

    /**
     * On OK, a positive te in the reply is attached to the queued code of the last record when
     * that record was a success. priceOf then uses te in place of the entry's price. The position
     * comes from mapping the record's type through CodeInfo.mapType, and only the first queued
     * entry with that cid is updated.
     */
    private void onPreLogReply(ArrayList<LogRecord> logs, int status, JSONObject res, long used) {
        logDebug(" <- DA_PreLog used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
            if (res.optDouble("te") > 0.0) {
                LogRecord last = logs.get(logs.size() - 1);
                if (last.status == 2) {
                    int pos = CodeInfo.mapType(last.type);
                    int cid = last.code;
                    double te = res.optDouble("te");
                    ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
                    if (queue != null && queue.size() > 0) {
                        Iterator<PreloadEntry> iter = queue.iterator();
                        CodeInfo code;
                        do {
                            if (!iter.hasNext()) {
                                return;
                            }
                            code = iter.next().candidate.code;
                        } while (code.cid != cid);
                        code.te = (int) te;
                    }
                }
            }
        }
    }

    /**
     * Sends data to the idl endpoint with the last known idl version. Without a session id the
     * callback gets false at once.
     */
    public void requestIdl(JSONObject data, IdlCallback callback) {
        String sessionId = getSessionId();
        if (!TextUtils.isEmpty(sessionId)) {
            JSONObject json = new JSONObject();
            try {
                json.put("sid", sessionId);
                json.put("ct", System.currentTimeMillis());
                json.put("v5", idlVersion);
                json.put("l", data);
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
                e.printStackTrace();
            }
            logDebug(" -> idl" + json.toString());
            NetUtils.postJson(getBaseUrl() + "idl/", json, (status, res, used) -> onIdlReply(callback, status, res, used));
        } else {
            callback.invoke(false, null);
        }
    }

    /**
     * Plays one candidate of a position up to 4 and chains the begin report, playback and end
     * report. Retries come back here with the same list and failCounter. If the position has a
     * ready entry, that entry is played instead of the drawn candidate. An empty list reports a
     * NaN event and answers with status 4.
     */
    public final void playCandidates(int group, int pos, int up, ShowCallback showCallback, ArrayList<Candidate> candidates,
            FailCounter failCounter, long startTime) {
        PlayResult result = new PlayResult();
        Candidate can = pickCandidate(candidates, true);
        // In order mode, once retries have run longer than playTimeout since startTime, drawn
        // ordered candidates are discarded until a weighted one is drawn or none is left. Example:
        // with playTimeout 3000, a retry 3500 ms after startTime skips them.
        if (getThreshold(pos) == null && can != null && can.order != 999999 && playTimeout > 0
                && System.currentTimeMillis() - startTime > playTimeout) {
            do {
                logDebug(" play TO skip" + can.code.codes.get(0));
                can = pickCandidate(candidates, true);
            } while (can != null && can.order != 999999);
        }
        if (can != null) {
            long beginTime = System.currentTimeMillis();
            PreloadEntry entry = popPreload(pos);
            if (getThreshold(pos) != null && entry != null) {
                updatePosPrice(pos, entry.candidate.price);
            }
            long seq;
            // The sequence is the bid's Si seq when the entry came from a bid, and the entry's seq
            // otherwise. A fresh load takes nextSeq, which is persisted for positions 3 and 4.
            if (entry != null) {
                can = entry.candidate;
                SiInfo si = can.si;
                seq = si != null ? si.seq : entry.seq;
            } else {
                seq = nextSeq(pos);
            }
            logDebug(" doplay " + (entry != null ? "[hit pre]" : "") + "" + can.code.toString());
            playStates.put(pos, new PlayState(System.currentTimeMillis(), can));
            Candidate chosen = can;
            EndCallback endCallback = s -> onEndResult(pos, failCounter, group, up, showCallback, candidates, startTime, result, s);
            BeginCallback beginCallback = (value, hasSi) -> startPlay(chosen, result, beginTime, group, pos, up, candidates,
                    endCallback, seq, value, hasSi);
            PlayStepCallback step = (c, pre, res, preloaded) -> onPlayStep(group, pos, up, failCounter, chosen, showCallback,
                    beginCallback, candidates, startTime, c, pre, res, preloaded);
            // Without a ready entry, the chosen candidate is loaded first and onPlayPreloaded
            // calls the step with preloaded false. A ready entry goes straight to the step with
            // preloaded true.
            if (entry == null) {
                dispatchBid("play", pos, chosen, seq,
                        (ok, log) -> onPlayPreloaded(step, chosen, pos, result, beginTime, candidates, ok, log), false);
            } else {
                step.invoke(chosen, entry, result, true);
            }
        } else {
            reportNaN(group, pos, up, startTime, 0);
            result.status = 4;
            showCallback.invoke(result);
        }
    }

    /**
     * Banner play for position 6 in price mode, shaped like playWithPreload. A pending close timer
     * from an earlier banner is cancelled first, so it cannot close this one.
     */
    public final void playBa(int group, int pos, int up, ShowCallback showCallback, JSONObject initJson,
            ArrayList<Candidate> candidates) {
        PendingTask task = pendingHandler;
        if (task != null) {
            task.pending = false;
            StreamUtils.mainHandler.removeCallbacks(task);
            pendingHandler = null;
        }
        PlayResult result = new PlayResult();
        long startTime = System.currentTimeMillis();
        PreloadEntry[] preloaded = {popPreload(pos)};
        boolean hit = preloaded[0] != null;
        Candidate first = candidates.get(0);
        StepCallback nextStep = (code, msg, ex) -> onPlayBaStep(result, startTime, pos, preloaded, group, up, hit, initJson,
                first, candidates, showCallback, code, msg, ex);
        if (preloaded[0] != null) {
            logDebug("++ play ba");
            playStates.put(pos, new PlayState(System.currentTimeMillis(), preloaded[0].candidate));
            playCandidate(preloaded[0].seq, preloaded[0].candidate, nextStep, preloaded[0].seq, false);
        } else {
            playStates.put(pos, new PlayState(System.currentTimeMillis(), null));
            long seq = nextSeq(pos);
            Candidate[] current = {first};
            logDebug("++ play ba pre");
            preloadWith(preloadCountKey(pos), pos, candidates, seq, new ArrayList<LogRecord>(),
                    (ok, can, logs) -> onPlayBaPreloaded(pos, preloaded, current, nextStep, ok, can, logs));
        }
    }

    /**
     * Sets the defaults: 15 s lockTime, 3 s playTimeout, retryPosType 2 and defaultPreloadNum 1.
     * sdkManager and config stay null until they are assigned and init runs.
     */
    public DaController() {
        lockTime = 15000;
        initRunning = false;
        initOk = false;
        deviceVer = 0;
        busyUntil = 0L;
        serverFlags = 0;
        skipGroupSize = 0;
        playTimeout = 3000;
        cacheEnabled = false;
        cacheBusyPos = 0;
        cacheQueue = new ArrayList<>();
        preloadMinCounts = new HashMap<>();
        preloadLimits = new HashMap<>();
        preloadCounts = new HashMap<>();
        preloadQueues = new HashMap<>();
        playStates = new HashMap<>();
        rewardSeq = 0L;
        sendSeq = 0L;
        defaultPreloadNum = 1;
        retryPosType = 2;
        posCallbacks = new HashMap<>();
        pendingHandler = null;
        showPending = false;
        adKeys = new HashMap<>();
        pendingInitCallbacks = new ArrayList<>();
        pendingPlayQueue = new ArrayList<>();
        lastSendTimes = new HashMap<>();
    }

    /**
     * Orders code ids by ecpm, highest first. Both ids must be known codes.
     */
    private int compareEcpm(Integer ca, Integer cb) {
        return getCodeInfo(cb.intValue()).ecpm - getCodeInfo(ca.intValue()).ecpm;
    }

    /**
     * Sends the begin report. failed holds the load result only when no entry was loaded, and
     * reportBegin then attaches its details. The reply's retry flag decides in onBeginReply
     * whether the next candidate is tried.
     */
    private void onPlayStep(int group, int pos, int up, FailCounter failCounter, Candidate chosen, ShowCallback showCallback,
            BeginCallback beginCallback, ArrayList<Candidate> candidates, long startTime, Candidate can, PreloadEntry entry,
            PlayResult result, boolean preloaded) {
        PlayResult failed = entry != null ? null : result;
        int totalCount = config.policyMap.get(can.code.aid).totalCount;
        reportBegin(group, pos, up, can, entry, failed, preloaded, failCounter.failCount,
                (ok, value, hasSi, retry) -> onBeginReply(chosen, pos, result, showCallback, beginCallback, failCounter, group,
                        up, candidates, startTime, entry, ok, value, hasSi, retry));
    }

    /**
     * End of one preloadWith chain in a preloadAd run. All attempt logs are sent, and the number
     * of attempts that did not reach status 2 is passed on as failNum.
     */
    private void onPreloadDone(int pos, long seq, String tag, PreloadDoneCallback callback, boolean ok, Candidate can,
            ArrayList<LogRecord> seqLogs) {
        reportLogs(seqLogs);
        int failNum = 0;
        if (ok) {
            logDebug("--[p" + pos + "] pre [sn" + seq + "] [t" + tag + "]succ sdk" + can.code.aid + " type" + can.code.at
                    + " code" + can.code.codes.get(0));
        } else {
            logDebug("--[p" + pos + "] pre [sn" + seq + "] [t" + tag + "]fail");
        }
        for (LogRecord log : seqLogs) {
            if (log.status != 2) {
                failNum++;
            }
        }
        if (callback != null) {
            callback.invoke(ok, can, tag, failNum);
        }
    }

    /**
     * Higher-price results are passed on only when they succeed.
     */
    private void onHigherDone(int pos, SimpleCallback callback, boolean ok, Candidate can) {
        if (ok) {
            notifyPreload(pos, ok, can, callback);
        }
    }

    /**
     * Runs after a bid-2 load. The SDK price is stored as the last bid price. The load is kept
     * when it is the only ready entry (it was marked ready before this runs) or when its price is
     * at least the cheapest other ready price. Example: other ready prices 150 and 200 and this
     * one at 120, with cnt 3, give status 7 "bid cheap", loss reason 1, and removal from queue and
     * SDK. On failure, statuses 4 and 7 store price 0 with reason 3, a timeout gives reason 2, and
     * anything else 10001.
     */
    private void onPreloadBid(int pos, Candidate can, PreloadCallback callback, boolean noNext, boolean ok, LogRecord log) {
        if (ok) {
            double floorE = priceOf(pos, can.code.cid);
            int cnt = countValidPreload(pos);
            updateBidPrice(pos, can.code, can.price);
            if (cnt <= 1 || !(can.price < floorE)) {
                log.msg = "" + can.price;
                if (!noNext) {
                    reportBidResult(true, can, 0);
                }
                callback.invoke(true, log);
                return;
            }
            log.status = 7;
            log.msg = "bid cheap" + can.price + "<" + floorE;
            reportBidResult(false, can, 1);
            takePreload(pos, can, false, log.msg);
            CodeInfo code = can.code;
            sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
        } else {
            int status = log.status;
            int reason;
            if (status != 4) {
                if (status == 5) {
                    reason = 2;
                } else if (status != 7) {
                    reason = 10001;
                } else {
                    updateBidPrice(pos, can.code, 0.0);
                    reason = 3;
                }
            } else {
                updateBidPrice(pos, can.code, 0.0);
                reason = 3;
            }
            reportBidResult(false, can, reason);
        }
        callback.invoke(false, log);
    }

    /**
     * Handles a bid reply. An OK reply stores the returned e as the last bid price of this code's
     * aid and passes bt, ct and e on. A failed or non-OK reply passes a null bt, which onBidPrice
     * treats as no bid.
     */
    private void onBidSigReply(int pos, Candidate can, BidSigCallback callback, int status, JSONObject res,
            long used) {
        logDebug(" <- bid[sig] used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
            String bt = res.optString("bt");
            updateBidPrice(pos, can.code, bt != null ? res.optDouble("e") : 0.0);
            if (callback != null) {
                callback.invoke(res.optString("bt"), res.optString("ct"), res.optDouble("e"));
            }
        } else {
            if (callback != null) {
                callback.invoke(null, null, 0.0);
            }
        }
    }

    /**
     * The finished preload belongs to the head of pendingPlayQueue. The head is removed and the
     * next queued position, if any, starts.
     */
    private void onPlayStartDone(int pos, boolean ok, Candidate can) {
        if (pendingPlayQueue.size() > 0) {
            logDebug(" -- ps" + pendingPlayQueue.remove(0).intValue() + "/" + pendingPlayQueue.size());
            if (pendingPlayQueue.size() > 0) {
                sendPlayStart(pendingPlayQueue.get(0).intValue());
            }
        } else {
            logDebug(" -- !! ps" + pos);
        }
    }

    /**
     * One step of tryHigherEcpm. Every record is kept except the "no code" one from an exhausted
     * list. The reference check works because both sides are the same literal in this class, and
     * Java interns literals. A success counts a try and raises the price. It ends the round if
     * isCandidateOk passes; otherwise the code is removed and dropped, and the next candidate
     * runs.
     */
    private void onHigherPreloaded(long seq, ArrayList<LogRecord> seqLogs, int pos, AtomicInteger succCount,
            SimpleCallback done, ArrayList<Candidate> candidates, Runnable[] next, boolean ok, Candidate can, LogRecord log) {
        log.time = seq;
        log.index = seqLogs.size();
        if (log.msg != "no code") {
            seqLogs.add(log);
        }
        if (ok) {
            tryCounts.put(pos, tryCounts.get(pos).intValue() + 1);
            succCount.getAndIncrement();
            updatePosPrice(pos, Math.max(getRecentPrice(pos), can.price));
            if (isCandidateOk(pos, can)) {
                done.invoke(true, can);
                return;
            }
            log.msg = "[no app]";
            takePreload(pos, can, false, "[no app]");
            CodeInfo code = can.code;
            sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
        }
        if (candidates.size() > 0) {
            next[0].run();
        } else {
            done.invoke(false, null);
        }
    }

    /**
     * One step of a bid round. Unlike tryHigherEcpm it keeps going after a success, collecting
     * every accepted code in succeeded until the list is used up, and then runs done.
     */
    private void onBidPreloaded(long seq, ArrayList<LogRecord> seqLogs, int pos, AtomicReference<Integer> succCount,
            ArrayList<Candidate> succeeded, ArrayList<Candidate> candidates, Runnable[] next, Runnable done, boolean ok,
            Candidate can, LogRecord log) {
        log.time = seq;
        log.index = seqLogs.size();
        if (log.msg != "no code") {
            seqLogs.add(log);
        }
        if (ok) {
            tryCounts.put(pos, tryCounts.get(pos).intValue() + 1);
            if (isCandidateOk(pos, can)) {
                succCount.getAndSet(succCount.get().intValue() + 1);
                succeeded.add(can);
            } else {
                log.msg = "[no app]";
                reportBidResult(false, can, 1);
                takePreload(pos, can, false, log.msg);
                CodeInfo code = can.code;
                sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
            }
        }
        if (candidates.size() > 0) {
            next[0].run();
        } else {
            done.run();
        }
    }

    /**
     * Starts playback after an OK begin. The show id from the reply goes to the SDK as the first
     * sequence and the load sequence as the second, and hasSi fills the flag argument.
     */
    private void startPlay(Candidate can, PlayResult result, long beginTime, int group, int pos, int up,
            ArrayList<Candidate> candidates, EndCallback endCallback, long seq, long showId, boolean hasSi) {
        playCandidate(showId, can, (code, msg, ex) -> onPlayReply(result, beginTime, showId, group, pos, up, can, candidates,
                endCallback, code, msg, ex), seq, hasSi);
    }

    /**
     * Finishes init. If the property "reload_2" holds an unreported show under da_s, it is sent as
     * an end report first, with hasMore 0, msg "reload_2" and the ex that reportBegin saved;
     * finishInit then clears the property. Queued callers run before this caller, newest first.
     */
    private void reloadInit(InitCallback callback, boolean ok, String value) {
        String reloadStr = sdkManager.getProp("reload_2");
        PlayResult showData = null;
        if (reloadStr != null) {
            try {
                JSONObject obj = new JSONObject(reloadStr).optJSONObject("da_s");
                if (obj != null) {
                    showData = PlayResult.parse(obj);
                    showData.hasMore = 0;
                    showData.msg = "reload_2";
                    String extStr = sdkManager.getProp("prop.da.vdo.ex");
                    if (extStr != null) {
                        showData.ex = ExtraInfo.parse(new JSONObject(extStr));
                    }
                }
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
            }
        }
        if (showData != null) {
            reportEnd(showData, s -> finishInit(ok, value, callback, s));
        } else {
            for (int i = pendingInitCallbacks.size() - 1; i >= 0; i--) {
                pendingInitCallbacks.get(i).invoke(ok, value);
                pendingInitCallbacks.remove(i);
            }
            callback.invoke(ok, value);
        }
    }

    /**
     * Result of loading a drawn candidate for play. On success its entry leaves the queue, because
     * it is about to be played. On failure the result carries the load status, message and time,
     * and whether candidates remain.
     */
    private void onPlayPreloaded(PlayStepCallback step, Candidate can, int pos, PlayResult result, long beginTime,
            ArrayList<Candidate> candidates, boolean ok, LogRecord log) {
        PreloadEntry entry;
        if (ok) {
            entry = takePreload(pos, can, false, log.msg);
        } else {
            result.status = log.status;
            result.msg = log.msg;
            result.duration = System.currentTimeMillis() - beginTime;
            result.hasMore = candidates.size() > 0 ? 1 : 0;
            entry = null;
        }
        step.invoke(can, entry, result, false);
    }

    /**
     * Maps a begin-style reply onto (ok, value, hasSi, retry). OK with s ≤ 0 is success, with
     * value p and hasSi from bit 1 of f; OK with s > 0 gives -4. OODL gives -1. WAIT sets
     * busyUntil d seconds ahead (10 when d ≤ 0) and gives -2. OON raises naCount to maxCount and
     * gives -3. Anything else, or no reply, gives 0. retry is set only for s 1 on OK or OON.
     * Example: f 3 sets hasSi, f 2 does not.
     */
    private void onAgainReply(AgainCallback callback, int status, JSONObject res, long used) {
        logDebug(" <- DA_Again used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        boolean ok;
        long showed;
        boolean hasSi;
        boolean retry;
        if (res != null) {
            String resultCode = res.optString("r");
            retry = false;
            if ("OK".equals(resultCode)) {
                applyThresholds(res.optJSONObject("c1"));
                handleResponse(res);
                if (res.optInt("s") <= 0) {
                    showed = res.optLong("p");
                    hasSi = res.optInt("f") > 0 && (res.optInt("f") & 1) != 0;
                    ok = true;
                    retry = false;
                } else {
                    showed = -4L;
                    if (res.optInt("s") == 1) {
                        retry = true;
                    }
                    ok = false;
                    hasSi = false;
                }
            } else if ("OODL".equals(resultCode)) {
                showed = -1L;
                ok = false;
                hasSi = false;
                retry = false;
            } else if ("WAIT".equals(resultCode)) {
                busyUntil = System.currentTimeMillis() + (res.optInt("d") > 0 ? res.optInt("d") : 10) * 1000;
                showed = -2L;
                ok = false;
                hasSi = false;
                retry = false;
            } else if (!"OON".equals(resultCode)) {
                showed = 0L;
                ok = false;
                hasSi = false;
                retry = false;
            } else {
                if (config.naCount < maxCount) {
                    config.naCount = maxCount;
                }
                showed = -3L;
                if (res.optInt("s") == 1) {
                    retry = true;
                }
                ok = false;
                hasSi = false;
            }
        } else {
            showed = 0L;
            ok = false;
            hasSi = false;
            retry = false;
        }
        callback.invoke(ok, showed, hasSi, retry);
    }

    /**
     * An OK reply passes the show id p. Otherwise the callback gets false and 0.
     */
    private void onBaShowReply(BaShowCallback callback, int status, JSONObject res, long used) {
        logDebug(" <- DA_Ba_Show used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            applyThresholds(res.optJSONObject("c1"));
            handleResponse(res);
            callback.invoke(true, res.optLong("p"));
        } else {
            callback.invoke(false, 0L);
        }
    }

    /**
     * An OK reply passes the server's s to onEndResult. Otherwise s is 0 when the play succeeded
     * (status 2) and 2 when it did not; 2 leaves the result unchanged and does not retry.
     */
    private void onEndReply(EndCallback callback, PlayResult result, int status, JSONObject res,
            long used) {
        logDebug(" <- DA_END used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
            callback.invoke(res.optInt("s"));
        } else {
            callback.invoke(result.status == 2 ? 0 : 2);
        }
    }

    /**
     * Every play outcome except statuses 6 and 9 starts a refill of the position. Mode 1 differs
     * from retryPosType, so the refill takes a new sendSeq.
     */
    private void onPlayFinished(ShowCallback showCallback, int pos, int up, PlayResult result) {
        showCallback.invoke(result);
        int status = result.status;
        if (status != 6 && status != 9) {
            preloadAd(pos, up, defaultPreloadNum, null);
        }
    }

    public static void logDebug(String msg) {
        AppEnv.log("buz [da] " + msg);
    }

    /**
     * Ends a tryHigherEcpm round. On success, excess ready entries are dropped from queue and SDK.
     * With no success at all, the price is recomputed from what is ready and playing. This lowers
     * it to that price plus one unit, or to one unit when nothing is ready or playing. If the
     * price still ends above the round's start, another round runs from there. The callback is
     * also called for this round, so it may be called once per round.
     */
    private void onTryHigherDone(ArrayList<LogRecord> seqLogs, int pos, AtomicInteger succCount, double prevPrice, int up,
            SimpleCallback callback, boolean ok, Candidate can) {
        reportLogs(seqLogs);
        if (ok) {
            PreloadEntry drop;
            do {
                drop = dropExcessPreload(pos);
                if (drop != null) {
                    CodeInfo code = drop.candidate.code;
                    sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
                }
            } while (drop != null);
        } else if (succCount.get() == 0) {
            updatePosPrice(pos, 0.0);
        }
        if (getCurPrice(pos) > prevPrice) {
            tryHigherEcpm(pos, up, prevPrice, callback);
        }
        if (callback != null) {
            callback.invoke(ok, can);
        }
    }

    /**
     * Ends a bid round and trims excess ready entries. A trimmed code that won its bid is reported
     * as a loss with reason 1 and taken out of succeeded. The remaining winners are reported as
     * wins.
     */
    private void onBidsDone(ArrayList<LogRecord> seqLogs, int pos, AtomicReference<Integer> succCount,
            ArrayList<Candidate> succeeded) {
        reportLogs(seqLogs);
        logDebug("[p" + pos + "] preload bid succCnt" + succCount);
        if (succCount.get().intValue() > 0) {
            PreloadEntry drop;
            do {
                drop = dropExcessPreload(pos);
                if (drop != null) {
                    Candidate dropped = drop.candidate;
                    for (int i = succeeded.size() - 1; i >= 0; i--) {
                        if (succeeded.get(i).code.cid == dropped.code.cid) {
                            reportBidResult(false, dropped, 1);
                            succeeded.remove(i);
                            break;
                        }
                    }
                    CodeInfo code = dropped.code;
                    sdkManager.dropPreload(code.aid, code.at, code.codes.get(0));
                }
            } while (drop != null);
            for (Candidate can : succeeded) {
                reportBidResult(true, can, 0);
            }
        }
    }

    /**
     * Shows the refreshed banner through playEntry only once, and its result is only logged.
     */
    private void onInternalShow(AtomicInteger shown, int pos, int group, int up, JSONObject initJson, boolean ok,
            Candidate can) {
        if (ok && shown.getAndIncrement() == 0) {
            logDebug("[p" + pos + "] ++ internal show");
            playEntry(group, pos, up, result -> logDebug("[p" + pos + "] -- internal show"), initJson);
        }
    }

    /**
     * Counts the replies of a preloadAd run. A success that still leaves room starts another load
     * with the same tag and seq and takes back its own count, so doneCount reaches expected only
     * after every chain has stopped. Each stopping chain frees the cache flag and resumes the
     * oldest cached request. When the last chain stops and nothing is cached, a bid round runs.
     * With preUnit above 0, a higher-price round also runs if the price rose or no attempt failed.
     */
    private void onPreloadStep(AtomicInteger doneCount, AtomicInteger failCount, AtomicBoolean anySucc, AtomicInteger expected,
            int pos, int up, long startTime, PreloadDoneCallback[] step, long seq, double prevPrice, SimpleCallback callback,
            boolean ok, Candidate can, String tag, int failNum) {
        doneCount.getAndIncrement();
        failCount.addAndGet(failNum);
        if (ok) {
            anySucc.set(true);
            double price = can.price;
        }
        if (doneCount.get() == expected.intValue() && !anySucc.get()) {
            peekPreload(pos);
        }
        if (ok && canPreload(pos)) {
            logDebug("@@[p" + pos + "] pre [t" + tag + "][sn" + sendSeq + "] succ" + ok);
            // Example: with expected 1, a success with room drops doneCount back to 0 and starts a
            // follow-up, whose reply brings it to 1 again.
            doneCount.getAndDecrement();
            loadPreloaded(tag, pos, up, step[0], seq);
        } else {
            cacheBusyPos = 0;
            if (cacheQueue.size() > 0) {
                CacheEntry entry = cacheQueue.remove(0);
                if (doneCount.get() == expected.intValue()) {
                    logDebug("--[p" + pos + "] pre 2 [t" + tag + "][sn" + sendSeq + "] cnt" + countValidPreload(pos));
                }
                logDebug(" pre resume cache " + entry.posId);
                preloadAd(entry.posId, entry.up, retryPosType, entry.callback);
            } else if (doneCount.get() == expected.intValue()) {
                logDebug("--[p" + pos + "] pre [t" + tag + "][sn" + sendSeq + "] cnt" + countValidPreload(pos));
                loadPreloadBids(pos, up);
                ThresholdConfig threshold = getThreshold(pos);
                if (threshold != null && threshold.preUnit > 0 && (getCurPrice(pos) > prevPrice || failCount.get() == 0)) {
                    tryHigherEcpm(pos, up, prevPrice, (r, c) -> onHigherDone(pos, callback, r, c));
                }
            } else if (doneCount.get() > expected.intValue()) {
                logDebug("--[p" + pos + "] pre [t" + tag + "! succ" + ok + " cnt" + countValidPreload(pos) + " cbCnt"
                        + doneCount + "/" + expected);
            }
        }
        notifyPreload(pos, ok, can, callback);
    }

    private void onNaNReply(int status, JSONObject res, long used) {
        logDebug(" <- DA_NaN used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
        }
    }

    /**
     * Clears the saved show once its end report is answered, then releases the queued callers and
     * the original caller.
     */
    private void finishInit(boolean ok, String value, InitCallback callback, int s) {
        sdkManager.setProp("reload_2", null);
        for (int i = pendingInitCallbacks.size() - 1; i >= 0; i--) {
            pendingInitCallbacks.get(i).invoke(ok, value);
            pendingInitCallbacks.remove(i);
        }
        callback.invoke(ok, value);
    }

    private void onBidResultReply(boolean win, String path, int status, JSONObject res, long used) {
        logDebug(" <- bid[r_" + win + "] used " + used + "  " + (res != null ? res.toString() : "err_status " + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
        }
    }

    /**
     * Same handling as onBidSigReply, for the requestBidGdt endpoint.
     */
    private void onBidGdtReply(int pos, Candidate can, BidSigCallback callback, int status, JSONObject res,
            long used) {
        logDebug(" <- bid[gdt] used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        if (res != null && "OK".equals(res.optString("r"))) {
            handleResponse(res);
            String bt = res.optString("bt");
            updateBidPrice(pos, can.code, bt != null ? res.optDouble("e") : 0.0);
            if (callback != null) {
                callback.invoke(res.optString("bt"), res.optString("ct"), res.optDouble("e"));
            }
        } else {
            if (callback != null) {
                callback.invoke(null, null, 0.0);
            }
        }
    }

    /**
     * Same mapping as onAgainReply, for replies to reportBegin.
     */
    private void onBeginResultReply(AgainCallback callback, int status, JSONObject res, long used) {
        logDebug(" <- DA_BEGIN used:" + used + " " + (res != null ? res.toString() : "err_status:" + status));
        boolean ok;
        long showed;
        boolean hasSi;
        boolean retry;
        if (res != null) {
            String resultCode = res.optString("r");
            retry = false;
            if ("OK".equals(resultCode)) {
                applyThresholds(res.optJSONObject("c1"));
                handleResponse(res);
                if (res.optInt("s") <= 0) {
                    showed = res.optLong("p");
                    hasSi = res.optInt("f") > 0 && (res.optInt("f") & 1) != 0;
                    ok = true;
                    retry = false;
                } else {
                    showed = -4L;
                    if (res.optInt("s") == 1) {
                        retry = true;
                    }
                    ok = false;
                    hasSi = false;
                }
            } else if ("OODL".equals(resultCode)) {
                showed = -1L;
                ok = false;
                hasSi = false;
                retry = false;
            } else if ("WAIT".equals(resultCode)) {
                busyUntil = System.currentTimeMillis() + (res.optInt("d") > 0 ? res.optInt("d") : 10) * 1000;
                showed = -2L;
                ok = false;
                hasSi = false;
                retry = false;
            } else if (!"OON".equals(resultCode)) {
                showed = 0L;
                ok = false;
                hasSi = false;
                retry = false;
            } else {
                if (config.naCount < maxCount) {
                    config.naCount = maxCount;
                }
                showed = -3L;
                if (res.optInt("s") == 1) {
                    retry = true;
                }
                ok = false;
                hasSi = false;
            }
        } else {
            showed = 0L;
            ok = false;
            hasSi = false;
            retry = false;
        }
        callback.invoke(ok, showed, hasSi, retry);
    }

    /**
     * Returns the cheapest ready price of pos, optionally ignoring one cid, or -1 when nothing
     * qualifies. A positive te on a code replaces its price. Example: ready prices 300 and 200,
     * with te 250 on the second, give 250.
     */
    public double priceOf(int pos, int excludeCodeId) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        double minPrice = -1.0;
        if (queue != null && queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                if ((excludeCodeId <= 0 || queue.get(i).candidate.code.cid != excludeCodeId) && queue.get(i).ready) {
                    double price = queue.get(i).candidate.price;
                    if (queue.get(i).candidate.code.te > 0) {
                        price = queue.get(i).candidate.code.te;
                    }
                    if (minPrice > 0.0) {
                        minPrice = Math.min(minPrice, price);
                    } else {
                        minPrice = price;
                    }
                }
            }
        }
        return minPrice;
    }

    /**
     * Removes and returns the first queued entry with can's cid, logging reason. Otherwise returns
     * null, and logs unless quiet is set. Creates an empty queue for pos when none exists.
     */
    public final PreloadEntry takePreload(int pos, Candidate can, boolean quiet, String reason) {
        if (preloadQueues.get(pos) == null) {
            preloadQueues.put(pos, new ArrayList<>());
        }
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        for (int i = 0; i < queue.size(); i++) {
            if (can.code.cid == queue.get(i).candidate.code.cid) {
                logDebug("[p" + pos + "][wt] - pre " + reason + " " + can.code.codes.get(0) + " cnt" + countValidPreload(pos));
                return queue.remove(i);
            }
        }
        if (!quiet) {
            logDebug("[p" + pos + "][wt] - pre " + reason + "fail " + can.code.codes.get(0) + " cnt" + countValidPreload(pos));
        }
        return null;
    }

    /**
     * Returns the shared stats of aid 4 or 12, and null for other aids. On first use for pos it
     * seeds a 200000 price record, which lets a never-bid code pass tryBid's check. The stats
     * object must already exist in bidConfig.
     */
    public final PosStats getBidStat(int pos, CodeInfo code) {
        int aid = code.aid;
        PosStats stat;
        if (aid != 4) {
            if (aid != 12) {
                return null;
            }
            stat = bidConfig.s12;
        } else {
            stat = bidConfig.s4;
        }
        if (stat.prices.get(pos) == null) {
            stat.prices.put(pos, new PriceRecord(200000.0, 0));
        }
        return stat;
    }

    /**
     * Play list for positions above 4: waterfall and bid candidates together, highest price first.
     */
    public final ArrayList<Candidate> collectAll(int group, int pos, int up) {
        ArrayList<Candidate> list = getCandidates(group, pos, up, 0.0);
        list.addAll(getPosBidCandidates(pos));
        Collections.sort(list, (ca, cb) -> Double.compare(cb.price, ca.price));
        return list;
    }

    /**
     * Initializes each aid in policyMap through the SDK, with its key pair from c2 (null when
     * absent). A missing or non-positive initValue becomes 10, and a missing or non-positive
     * expireSec becomes 3600.
     */
    public final void initSdks() {
        for (Integer aid : config.policyMap.keySet()) {
            LimitConfig limit = config.policyMap.get(aid).limit;
            AdKey adKey = adKeys.get(aid);
            String appKey;
            String appId;
            if (adKey != null) {
                appId = adKey.id;
                appKey = adKey.key;
            } else {
                appId = null;
                appKey = null;
            }
            Context context = AppEnv.getContext();
            int initValue;
            if (limit == null || (initValue = limit.initValue) <= 0) {
                initValue = 10;
            }
            int expireSec;
            if (limit == null || (expireSec = limit.expireSec) <= 0) {
                expireSec = 3600;
            }
            sdkManager.doInitEx(context, aid, initValue, expireSec, appId, appKey, () -> {
            });
        }
    }

    /**
     * Reports that no code could be played. serverFlags bit 8 silences it for positions up to 4,
     * and bit 0x10 for the rest. Each up value is sent at most once per 5 s of the given time.
     * Example: times 1000 and 4000 for the same up send only the first, and time 7000 sends again.
     */
    public final void reportNaN(int group, int pos, int up, long time, int s) {
        if (isPreloadPos(pos)) {
            if ((serverFlags & 8) != 0) {
                return;
            }
        } else if ((serverFlags & 0x10) != 0) {
            return;
        }
        Long lastTime = lastSendTimes.get(up);
        if (lastTime != null && time - lastTime < 5000L) {
            return;
        }
        lastSendTimes.put(up, time);
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("pp", pos);
            json.put("ct", time);
            json.put("g", group);
            json.put("up", up);
            json.put("gu", sdkManager.getProp("uid"));
            json.put("s", s);
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
            e.printStackTrace();
        }
        logDebug(" -> DA_NaN" + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/n/", json, (status, res, used) -> onNaNReply(status, res, used));
    }

    /**
     * Reports the start of a play to the begin endpoint, and onBeginResultReply decodes the
     * answer. With a loaded entry it sends the entry's extra data (also saved to "prop.da.vdo.ex"
     * for reloadInit) and its bt. It also sends the Si sequence, or the entry seq when there is no
     * Si. Without an entry it sends the failed load's details when that load's status is not 2.
     * Bid-2 codes add their price.
     */
    public final void reportBegin(int group, int pos, int up, Candidate can, PreloadEntry entry, PlayResult failed,
            boolean preloaded, int retryCount, AgainCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("pp", pos);
            json.put("rt", retryCount);
            json.put("ct", System.currentTimeMillis());
            json.put("pas", can.code.aid);
            json.put("pac", can.code.cid);
            json.put("pat", can.code.at);
            json.put("pak", can.code.codes.get(0));
            json.put("pag", 0);
            json.put("pcg", 0);
            json.put("f", preloaded ? 1 : 0);
            json.put("g", group);
            json.put("up", up);
            json.put("gu", sdkManager.getProp("uid"));
            if (entry != null) {
                ExtraInfo extra = entry.candidate.extra;
                if (extra != null) {
                    json.put("ex", extra.toJson());
                    sdkManager.setProp("prop.da.vdo.ex", extra.toJson().toString());
                }
                json.put("bt", entry.candidate.bt);
            } else if (failed.status != 2) {
                JSONObject doEx = new JSONObject();
                doEx.put("d", failed.duration);
                doEx.put("s", failed.status);
                doEx.put("c", 0);
                doEx.put("m", failed.hasMore);
                doEx.put("v", failed.msg);
                doEx.put("D", 0);
                json.put("ed", doEx);
            }
            String tag9 = sdkManager.getProp("sys.prop.tag.9");
            if (tag9 != null) {
                json.put("aC", new JSONObject(tag9));
            }
            JSONObject params = can.code.params;
            if (params != null && params.optInt("bid") == 2) {
                json.put("e", can.price);
            }
            if (entry != null) {
                SiInfo si = can.si;
                if (si != null) {
                    json.put("S", si.seq);
                    json.put("SS", can.si.type);
                    json.put("bt", can.si.bt);
                } else {
                    json.put("S", entry.seq);
                }
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
            e.printStackTrace();
        }
        logDebug(" -> DA_BEGIN " + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/b/", json,
                (status, res, used) -> onBeginResultReply(callback, status, res, used));
    }

    /**
     * Show report for positions above 4, posted to the same endpoint as begin. It always carries
     * the end details, with hasMore 0.
     */
    public final void reportBaShow(int group, int pos, int up, Candidate can, PlayResult result, boolean preloaded,
            BaShowCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("pp", pos);
            json.put("rt", 0);
            json.put("ct", System.currentTimeMillis());
            json.put("pas", can.code.aid);
            json.put("pac", can.code.cid);
            json.put("pat", can.code.at);
            json.put("pak", can.code.codes.get(0));
            json.put("pag", 0);
            json.put("pcg", 0);
            json.put("f", preloaded ? 1 : 0);
            json.put("g", group);
            json.put("up", up);
            json.put("gu", sdkManager.getProp("uid"));
            ExtraInfo extra = can.extra;
            if (extra != null) {
                json.put("ex", extra.toJson());
            }
            JSONObject doEx = new JSONObject();
            doEx.put("d", result.duration);
            doEx.put("s", result.status);
            doEx.put("c", 0);
            doEx.put("m", 0);
            doEx.put("v", result.msg);
            doEx.put("D", 0);
            json.put("ed", doEx);
            JSONObject params = can.code.params;
            if (params != null && params.optInt("bid") == 2) {
                json.put("e", can.price);
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        logDebug(" -> DA_Ba_Show" + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/b/", json, (status, res, used) -> onBaShowReply(callback, status, res, used));
    }

    /**
     * Public play entry. It answers status -3 while init is running and -1 when no init has
     * succeeded; otherwise it calls doPlay.
     */
    public void playEntry(int group, int pos, int up, ShowCallback callback, JSONObject initJson) {
        PlayResult result;
        int status;
        if (initRunning) {
            result = new PlayResult();
            status = -3;
        } else {
            if (initOk) {
                doPlay(group, pos, up, callback, initJson);
                return;
            }
            result = new PlayResult();
            status = -1;
        }
        result.status = status;
        callback.invoke(result);
    }

    /**
     * Builds a bid request for an aid 4 code. It carries the sequence, the code ids, and one
     * impression whose floor is the stats floor divided by 100 in integer arithmetic (250 becomes
     * 2), plus app and device fields from props. The display size, netType and devType props must
     * hold integers, because parseInt failures are not caught here.
     */
    public final void requestBidGdt(int pos, Candidate can, long seq, BidSigCallback callback) {
        PosStats stat = getBidStat(pos, can.code);
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("ct", System.currentTimeMillis());
            json.put("S", seq);
            json.put("ac", can.code.cid);
            json.put("ak", can.code.codes.get(0));
            JSONObject d = new JSONObject();
            JSONArray imp = new JSONArray();
            JSONObject bid = new JSONObject();
            bid.put("bidfloor", stat.floor / 100);
            bid.put("bidfloorcur", "CNY");
            bid.put("tagid", can.code.codes.get(0));
            imp.put(bid);
            d.put("imp", imp);
            JSONObject app = new JSONObject();
            app.put("bundle", sdkManager.getProp("sys.pkgName"));
            d.put("app", app);
            JSONObject device = new JSONObject();
            device.put("h", Integer.parseInt(sdkManager.getProp("sys.disp.h")));
            device.put("w", Integer.parseInt(sdkManager.getProp("sys.disp.w")));
            device.put("connectiontype", Integer.parseInt(sdkManager.getProp("sys.prop.netType")));
            device.put("make", sdkManager.getProp("sys.build.make"));
            device.put("model", sdkManager.getProp("sys.build.model"));
            device.put("os", "Android");
            device.put("osv", sdkManager.getProp("sys.build.osVer"));
            device.put("devicetype", Integer.parseInt(sdkManager.getProp("sys.prop.devType")));
            device.put("language", sdkManager.getProp("sys.prop.lang"));
            JSONObject ext = new JSONObject();
            ext.put("oaid", sdkManager.getProp("sys.prop.idfa"));
            ext.put("android_id", sdkManager.getProp("sys.prop.aid"));
            ext.put("time_zone", sdkManager.getProp("sys.prop.tzone"));
            device.put("ext", ext);
            d.put("device", device);
            json.put("d", d);
            JSONObject ext2 = new JSONObject();
            ext2.put("buyer_id", sdkManager.getBuyerId(4));
            json.put("ext", ext2);
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        logDebug(" -> bid[gdt]" + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/tenc/b/", json,
                (status, res, used) -> onBidGdtReply(pos, can, callback, status, res, used));
    }

    /**
     * Bid request for an aid 12 code, with the undivided floor. Device type is 2 when devType is
     * "5" and 1 otherwise. The same integer props as in requestBidGdt are required.
     */
    public final void requestBidSig(int pos, Candidate can, BidSigCallback callback) {
        PosStats stat = getBidStat(pos, can.code);
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("ct", System.currentTimeMillis());
            json.put("ac", can.code.cid);
            int ct = 0;
            json.put("ak", can.code.codes.get(0));
            JSONObject d = new JSONObject();
            JSONArray imp = new JSONArray();
            JSONObject bid = new JSONObject();
            bid.put("placementid", can.code.codes.get(0));
            bid.put("displaymanagerver", sdkManager.getProp("sys.da.ver12"));
            bid.put("bidfloor", stat.floor);
            bid.put("bidfloorcur", "CNY");
            bid.put("ext", new JSONObject());
            imp.put(bid);
            d.put("imp", imp);
            JSONObject app = new JSONObject();
            app.put("ver", sdkManager.getProp("sys.verName"));
            app.put("bundle", sdkManager.getProp("sys.pkgName"));
            app.put("orientation", 1);
            d.put("app", app);
            JSONObject device = new JSONObject();
            device.put("devicetype", "5".equals(sdkManager.getProp("sys.prop.devType")) ? 2 : 1);
            device.put("brand", sdkManager.getProp("sys.build.brand"));
            device.put("make", sdkManager.getProp("sys.build.make"));
            device.put("model", sdkManager.getProp("sys.build.model"));
            device.put("os", "Android");
            device.put("osv", sdkManager.getProp("sys.build.osVer"));
            device.put("h", Integer.parseInt(sdkManager.getProp("sys.disp.h")));
            device.put("w", Integer.parseInt(sdkManager.getProp("sys.disp.w")));
            device.put("language", sdkManager.getProp("sys.prop.lang"));
            device.put("mccmnc", sdkManager.getProp("sys.prop.plmn"));
            // netType 1 maps to 101 and 2 maps to 100. Types 4 to 7 map onto 2 to 5, and any other
            // value sends 0.
            int type = Integer.parseInt(sdkManager.getProp("sys.prop.netType"));
            if (type != 1) {
                if (type != 2) {
                    if (type == 4 || type == 5 || type == 6 || type == 7) {
                        ct = type - 2;
                    }
                } else {
                    ct = 100;
                }
            } else {
                ct = 101;
            }
            device.put("connectiontype", ct);
            device.put("timezone", sdkManager.getProp("sys.prop.tzone"));
            device.put("imei", sdkManager.getProp("sys.prop.imei"));
            device.put("oaid", sdkManager.getProp("sys.prop.idfa"));
            device.put("dpid", sdkManager.getProp("sys.prop.aid"));
            d.put("device", device);
            json.put("d", d);
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        logDebug(" -> bid[sig]" + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/sigm/b/", json,
                (status, res, used) -> onBidSigReply(pos, can, callback, status, res, used));
    }

    /**
     * Calls the per-call callback first, then the position's listener if one is registered.
     */
    public final void notifyPreload(int pos, boolean ok, Candidate can, SimpleCallback callback) {
        if (callback != null) {
            callback.invoke(ok, can);
        }
        SimpleCallback posCallback = posCallbacks.get(pos);
        if (posCallback != null) {
            posCallback.invoke(ok, can);
        }
    }

    /**
     * Repeat report for a running show, sent with f 4 and the show id. onAgainReply decodes the
     * answer.
     */
    public final void reportAgain(long showId, int group, int pos, int up, Candidate can, AgainCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("p", showId);
            json.put("f", 4);
            json.put("pp", pos);
            json.put("rt", 0);
            json.put("ct", System.currentTimeMillis());
            json.put("pas", can.code.aid);
            json.put("pac", can.code.cid);
            json.put("pat", can.code.at);
            json.put("pak", can.code.codes.get(0));
            json.put("pag", 0);
            json.put("pcg", 0);
            json.put("g", group);
            json.put("up", up);
            json.put("gu", sdkManager.getProp("uid"));
            String tag9 = sdkManager.getProp("sys.prop.tag.9");
            if (tag9 != null) {
                json.put("aC", new JSONObject(tag9));
            }
            JSONObject params = can.code.params;
            if (params != null && params.optInt("bid") == 2) {
                json.put("e", can.price);
            }
            SiInfo si = can.si;
            if (si != null) {
                json.put("S", si.seq);
                json.put("SS", can.si.type);
            }
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
            e.printStackTrace();
        }
        logDebug(" -> DA_Again " + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/b/", json, (status, res, used) -> onAgainReply(callback, status, res, used));
    }

    /**
     * End report carrying the PlayResult fields under the keys PlayResult.parse reads, plus the
     * code type.
     */
    public final void reportEnd(PlayResult result, EndCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", getSessionId());
            json.put("p", result.value);
            json.put("d", result.duration);
            json.put("s", result.status);
            json.put("c", result.clickCount);
            json.put("m", result.hasMore);
            json.put("v", result.msg);
            json.put("D", result.showDuration);
            if (result.ex != null) {
                json.put("ex", result.ex.toJson());
            }
            json.put("pat", result.at);
        } catch (JSONException e) {
            logDebug("json_err:" + e.toString());
        }
        logDebug(" -> DA_END" + json.toString());
        NetUtils.postJson(getBaseUrl() + "a/e/", json,
                (status, res, used) -> onEndReply(callback, result, status, res, used));
    }

    /**
     * Starts one preload chain for pos from its waterfall. Each chain draws fresh candidates and a
     * fresh sequence from nextSeq, while seq only tags the logs. With no candidates the callback
     * gets one failure at once.
     */
    public final void loadPreloaded(String tag, int pos, int up, PreloadDoneCallback callback, long seq) {
        ArrayList<Candidate> candidates = getCandidates(groupId, pos, up, 0.0);
        if (candidates.size() > 0) {
            logDebug("++[p" + pos + "] pre [sn" + seq + "] [t" + tag + "]loaded" + countValidPreload(pos) + " list_sz"
                    + candidates.size());
            ListCallback nextCallback = (ok, can, logs) -> onPreloadDone(pos, seq, tag, callback, ok, can, logs);
            preloadWith(tag, pos, candidates, nextSeq(pos), new ArrayList<LogRecord>(), nextCallback);
        } else {
            logDebug("[p" + pos + "] pre [sn" + seq + "][t" + tag + "] noCode posId" + pos);
            if (callback != null) {
                callback.invoke(false, null, tag, 1);
            }
        }
    }

    /**
     * Sends attempt logs filtered by serverFlags. Success records need bit 1 and failures need bit
     * 2, bit 4 keeps only types 5, 6, 8 and 9, and bit 0x20 clears ex on every record. A list
     * holding a single "no code" record is skipped. Example: flags 1 sends only successes, of any
     * type.
     */
    public final void reportLogs(ArrayList<LogRecord> logs) {
        if (logs.size() == 1 && "no code".equals(logs.get(0).msg)) {
            return;
        }
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            json.put("sid", getSessionId());
            json.put("gu", sdkManager.getProp("uid"));
            json.put("e", array);
        } catch (JSONException e) {
        }
        ArrayList<LogRecord> sent = new ArrayList<>();
        for (LogRecord log : logs) {
            int flags = serverFlags;
            if ((flags & 0x20) != 0) {
                log.ex = null;
            }
            int type = log.type;
            boolean interstitial = type == 5 || type == 6 || type == 8 || type == 9;
            if (!interstitial && (flags & 4) != 0 || (log.status == 2 ? (flags & 1) == 0 : (flags & 2) == 0)) {
                continue;
            }
            sent.add(log);
            array.put(log.toJson());
        }
        if (array.length() > 0) {
            logDebug(" -> DA_PreLog" + json.toString());
            // The records actually sent go along with the reply, so onPreLogReply can attach te to
            // the last one.
            NetUtils.postJson(getBaseUrl() + "a/l/", json, (status, res, used) -> onPreLogReply(sent, status, res, used));
        }
    }

    /**
     * Bid-2 codes report the outcome and reason to the SDK. Bid-1 codes post r 0 for a win or 1
     * for a loss, with the reason and bt, to an endpoint chosen by aid (4 or 12). Other aids are
     * only logged.
     */
    public final void reportBidResult(boolean win, Candidate can, int reason) {
        if (can.code.params.optInt("bid") == 2) {
            logDebug(" <- bid[r_" + win + "]" + can.code.codes.get(0) + " e" + can.price + " reason" + reason);
            CodeInfo code = can.code;
            sdkManager.bidResult(code.aid, code.at, code.codes.get(0), reason);
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("sid", getSessionId());
                json.put("r", !win ? 1 : 0);
                json.put("rs", reason);
                json.put("bt", can.bt);
            } catch (JSONException e) {
                logDebug("json_err:" + e.toString());
                e.printStackTrace();
            }
            logDebug(" -> bid[r_" + win + "]" + json.toString());
            int aid = can.code.aid;
            String path;
            if (aid != 4) {
                if (aid != 12) {
                    logDebug(" -> bid[r] not support");
                    return;
                }
                path = "a/sigm/w/";
            } else {
                path = "a/tenc/w/";
            }
            NetUtils.postJson(getBaseUrl() + path, json,
                    (status, res, used) -> onBidResultReply(win, path, status, res, used));
        }
    }

    /**
     * Log tag: the position's current in-flight count as text, such as "0".
     */
    public final String preloadCountKey(int pos) {
        return String.valueOf(preloadCounts.get(Integer.valueOf(pos)));
    }

    /**
     * Bids on every bid code of pos in turn through tryBid. onBidsDone settles the round once the
     * list is used up.
     */
    public final void loadPreloadBids(int pos, int up) {
        ArrayList<Candidate> candidates = getPosBidCandidates(pos);
        if (candidates.size() > 0) {
            ArrayList<LogRecord> seqLogs = new ArrayList<>();
            ArrayList<Candidate> succeeded = new ArrayList<>();
            long seq = nextSeq(pos);
            AtomicReference<Integer> succCnt = new AtomicReference<>(Integer.valueOf(0));
            Runnable done = () -> onBidsDone(seqLogs, pos, succCnt, succeeded);
            Runnable[] next = {null};
            BidCallback step = (ok, can, log) -> onBidPreloaded(seq, seqLogs, pos, succCnt, succeeded, candidates, next, done,
                    ok, can, log);
            next[0] = () -> tryBid(pos, candidates, seq, step, done);
            next[0].run();
        }
    }

    /**
     * While an init is running, the caller waits in pendingInitCallbacks and is answered when that
     * init finishes. Otherwise a new init starts, and reloadInit answers.
     */
    public void requestInit(int groupId, InitCallback callback) {
        InitCallback initCallback = (ok, value) -> reloadInit(callback, ok, value);
        if (initRunning) {
            pendingInitCallbacks.add(callback);
        } else {
            init(groupId, initCallback);
        }
    }

    public final void applyThresholds(JSONObject json) {
        if (json != null) {
            minGap = json.optInt("me");
            maxCount = json.optInt("c");
        }
    }

    /**
     * The count is clamped at 0, so settling a position with nothing in flight leaves it at 0.
     */
    public final void decreasePreloadCount(int pos) {
        int count = preloadCounts.get(pos).intValue() - 1;
        int value = count < 0 ? 0 : count;
        preloadCounts.put(pos, value);
    }

    /**
     * Preloads a queued position. onPlayStartDone then moves pendingPlayQueue on.
     */
    public final void sendPlayStart(int pos) {
        preloadAd(pos, -1, 0, (ok, can) -> onPlayStartDone(pos, ok, can));
    }

    /**
     * Removes ready entries older than their aid's expireSec from the queue only; the SDK is not
     * told. Walks backwards so removals keep the remaining indexes valid. Example: an entry with
     * expireSec 3600 that became ready at T is removed on the first call after T + 3600000 ms.
     * Entries still loading never expire here.
     */
    public final void dropExpiredPreload(int pos) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        if (queue != null && queue.size() > 0) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                PreloadEntry entry = queue.get(i);
                PolicyItem policy = config.policyMap.get(entry.candidate.code.aid);
                if (policy == null) {
                    logDebug(" !! null policy aid" + entry.candidate.code.aid + " " + config.policyMap.toString());
                }
                if (entry.ready && policy != null) {
                    LimitConfig limit = policy.limit;
                    if (limit != null && limit.expireSec > 0
                            && System.currentTimeMillis() > entry.readyTime + policy.limit.expireSec * 1000) {
                        logDebug(" drop code" + entry.candidate.code.cid);
                        queue.remove(i);
                    }
                }
            }
        }
    }

    public String getSessionId() {
        return sdkManager.getProp("prop.da.session");
    }

    /**
     * Linear search of the current code list. Returns null for unknown cids, which callers treat
     * as removed codes.
     */
    public CodeInfo getCodeInfo(int cid) {
        for (int i = 0; i < config.codes.size(); i++) {
            CodeInfo info = config.codes.get(i);
            if (info.cid == cid) {
                return info;
            }
        }
        return null;
    }

    /**
     * Restores the persisted sequence. A missing or unparsable value restarts it at 0.
     */
    public final void loadRewardSeq() {
        String prop = sdkManager.getProp("prop.da.reward.S");
        try {
            if (prop != null) {
                rewardSeq = Long.parseLong(prop);
            } else {
                rewardSeq = 0L;
            }
        } catch (Throwable e) {
            rewardSeq = 0L;
        }
    }

    /**
     * Positions 3 and 4 share thresholdConfig, and all other positions use their own entry from
     * c3. A non-null result puts a position in price mode.
     */
    public ThresholdConfig getThreshold(int pos) {
        if (isBidPos(pos)) {
            return thresholdConfig;
        }
        return thresholds.get(pos);
    }

    /**
     * Positions 3 and 4 always use the shared curBid. Other positions with no stored price give 0.
     */
    public double getCurPrice(int pos) {
        if (isBidPos(pos)) {
            return config.curBid;
        }
        if (config.curBids.get(pos) != null) {
            return config.curBids.get(pos).doubleValue();
        }
        return 0.0;
    }

    /**
     * Current price minus one unit, which is the level before the last raise by updatePosPrice.
     * Returns 0 without a threshold or a stored price.
     */
    public final double getRecentPrice(int pos) {
        ThresholdConfig thd = getThreshold(pos);
        if (thd != null) {
            double current;
            if (isBidPos(pos)) {
                current = this.config.curBid;
            } else {
                if (this.config.curBids.get(pos) == null) {
                    return 0.0;
                }
                current = this.config.curBids.get(pos).doubleValue();
            }
            return current - thd.unit;
        }
        return 0.0;
    }

    /**
     * Null when nothing is playing or when the playing code is still loading.
     */
    public final Candidate getPlayingCandidate(int pos) {
        PlayState state = playStates.get(pos);
        if (state != null) {
            return state.candidate;
        }
        return null;
    }

    /**
     * Returns the first queued entry, ready or not, without removing it.
     */
    public PreloadEntry peekPreload(int pos) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        if (queue != null && queue.size() > 0) {
            return queue.get(0);
        }
        return null;
    }

    public final boolean hasThreshold(int pos) {
        return getThreshold(pos) != null;
    }

    public final boolean isBidPos(int pos) {
        return pos == 4 || pos == 3;
    }

    /**
     * True for positions 0 to 4.
     */
    public final boolean isPreloadPos(int pos) {
        return pos <= 4;
    }

    /**
     * Counts only ready entries; loads in flight are counted in preloadCounts.
     */
    public int countValidPreload(int pos) {
        ArrayList<PreloadEntry> queue = preloadQueues.get(pos);
        int sum = 0;
        if (queue != null && queue.size() > 0) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).ready) {
                    sum++;
                }
            }
        }
        return sum;
    }

    /**
     * Positions 3 and 4 take the next persisted counter value, and all other positions the current
     * time in ms.
     */
    public final long nextSeq(int pos) {
        if (isBidPos(pos)) {
            sdkManager.setProp("prop.da.reward.S", "" + (rewardSeq += 1L));
            return rewardSeq;
        }
        return System.currentTimeMillis();
    }

    public interface IdlCallback {
        void invoke(boolean ok, JSONObject config);
    }

    /**
     * Per-aid bucket for pickCandidate's weighted draw, holding the aid's weight and the indexes
     * of its candidates.
     */
    public static class WeightGroup {
        public int weight;
        public ArrayList<WeightIndex> items = new ArrayList<>();
    }

    public static class WeightIndex {
        public Integer index;

        /**
         * Only the index is kept; the candidate argument is ignored.
         */
        public WeightIndex(int index, Candidate candidate) {
            this.index = index;
        }
    }

    /**
     * Same bucket shape for popPreload, holding queue indexes.
     */
    public static class Bucket {
        public int weight;
        public ArrayList<BucketIndex> items = new ArrayList<>();
    }

    public static class BucketIndex {
        public Integer index;

        public BucketIndex(int index, PreloadEntry entry) {
            this.index = index;
        }
    }

    /**
     * Persisted config: version, naCount, day number, the shared and per-position prices, and the
     * server's position, code and policy lists. curBid starts at -1, so applyConfig seeds it with
     * the threshold base.
     */
    public static class DaConfig {
        public String version;
        public int naCount;
        public int today;
        public double curBid = -1.0;
        public ArrayList<PosConfig> posList = new ArrayList<>();
        public ArrayList<CodeInfo> codes = new ArrayList<>();
        public HashMap<Integer, PolicyItem> policyMap = new HashMap<>();
        public HashMap<Integer, Double> curBids = new HashMap<>();

        /**
         * Reads the format written by saveConfig. On a JSONException it keeps what was read so
         * far. The keys of policyMap and curBs are numbers stored as strings.
         */
        public static DaConfig parse(JSONObject json) {
            DaConfig inst = new DaConfig();
            try {
                inst.version = json.optString("ver");
                inst.curBid = json.optDouble("curB");
                inst.naCount = json.optInt("naCnt");
                inst.today = json.optInt("today");
                JSONArray posArray = json.optJSONArray("posList");
                if (posArray != null) {
                    for (int i = 0; i < posArray.length(); i++) {
                        inst.posList.add(PosConfig.parse(posArray.getJSONObject(i)));
                    }
                }
                JSONArray codeArray = json.optJSONArray("codes");
                if (codeArray != null) {
                    for (int i = 0; i < codeArray.length(); i++) {
                        inst.codes.add(CodeInfo.parse(codeArray.getJSONObject(i)));
                    }
                }
                JSONObject policyObj = json.optJSONObject("policyMap");
                if (policyObj != null) {
                    Iterator<String> it = policyObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        PolicyItem item = PolicyItem.parse(policyObj.optJSONObject(key));
                        inst.policyMap.put(Integer.parseInt(key), item);
                    }
                }
                JSONObject curBsObj = json.optJSONObject("curBs");
                if (curBsObj != null) {
                    Iterator<String> it = curBsObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        Double value = curBsObj.optDouble(key);
                        inst.curBids.put(Integer.parseInt(key), value);
                    }
                }
            } catch (JSONException e) {
                DaController.logDebug("json_err:" + e.toString());
            }
            return inst;
        }
    }

    /**
     * A preloadAd call parked in cache mode, later replayed with mode retryPosType.
     */
    public static class CacheEntry {
        public int posId;
        public int up;
        public SimpleCallback callback;

        public CacheEntry(int posId, int up, SimpleCallback callback) {
            this.posId = posId;
            this.up = up;
            this.callback = callback;
        }
    }

    /**
     * bt is null when no bid was made, and onBidPrice then fails the load.
     */
    public interface BidSigCallback {
        void invoke(String bt, String ct, double price);
    }

    /**
     * code is the SDK's r value. In the play handlers, 6 counts a click, 9 marks a show, and any
     * other code except 12 ends the play.
     */
    public interface StepCallback {
        void invoke(int code, String msg, JSONObject ex);
    }

    public interface ShowCallback {
        void invoke(PlayResult result);
    }

    public interface EndCallback {
        void invoke(int s);
    }

    public interface PlayStepCallback {
        void invoke(Candidate can, PreloadEntry entry, PlayResult result, boolean preloaded);
    }

    public interface BeginCallback {
        void invoke(long value, boolean hasSi);
    }

    /**
     * value is the show id on success, or 0 or -1 to -4 for the refusals decoded in onAgainReply.
     * retry asks for the next candidate.
     */
    public interface AgainCallback {
        void invoke(boolean ok, long value, boolean hasSi, boolean retry);
    }

    public interface BaShowCallback {
        void invoke(boolean ok, long value);
    }

    public interface ListCallback {
        void invoke(boolean ok, Candidate can, ArrayList<LogRecord> logs);
    }

    /**
     * failNum counts the attempts of one chain that did not reach status 2.
     */
    public interface PreloadDoneCallback {
        void invoke(boolean ok, Candidate can, String tag, int failNum);
    }

    public interface BidCallback {
        void invoke(boolean ok, Candidate can, LogRecord log);
    }

    public interface PreloadCallback {
        void invoke(boolean ok, LogRecord log);
    }

    public interface SimpleCallback {
        void invoke(boolean ok, Candidate can);
    }

    public interface InitCallback {
        void invoke(boolean ok, String value);
    }

    public interface PlayCallback {
        void invoke(JSONObject result);
    }

    /**
     * Failures counted across one play's retries, sent as rt in the begin report; total is not
     * kept.
     */
    public static class FailCounter {
        public int failCount;

        public FailCounter(int failCount, int total) {
            this.failCount = failCount;
        }
    }

    /**
     * One configured ad code. Only the first of its "ct" strings is kept, and every SDK call uses
     * codes.get(0).
     */
    public static class CodeInfo {
        public int aid;
        public int cid;
        public int at;
        public JSONObject params;
        public int ecpm;
        public int te;
        public ArrayList<String> codes = new ArrayList<>();

        @Override
        public String toString() {
            try {
                return toJson().toString();
            } catch (JSONException e) {
                DaController.logDebug("json_err:" + e.toString());
                return e.toString();
            }
        }

        /**
         * Maps server type numbers to positions. It is used for the c3 and pc keys and for log
         * types in onPreLogReply. Example: 8 gives 4, and unknown numbers give 14, outside the 0
         * to 13 range that init prepares.
         */
        public static int mapType(int type) {
            switch (type) {
                case 2:
                    return 6;
                case 3:
                    return 9;
                case 4:
                    return 12;
                case 5:
                    return 3;
                case 6:
                    return 1;
                case 7:
                    return 11;
                case 8:
                    return 4;
                case 9:
                    return 2;
                case 10:
                    return 8;
                case 11:
                    return 10;
                case 12:
                    return 13;
                default:
                    return 14;
            }
        }

        /**
         * The ct array must exist. ecpm and te default to 0 when absent.
         */
        public static CodeInfo parse(JSONObject json) {
            CodeInfo info = new CodeInfo();
            info.aid = json.optInt("aid");
            info.cid = json.optInt("cid");
            info.at = json.optInt("at");
            JSONArray ct = json.optJSONArray("ct");
            info.codes.add(ct.optString(0));
            info.params = json.optJSONObject("p");
            info.ecpm = json.optInt("e");
            info.te = json.optInt("te");
            return info;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("aid", aid);
            json.put("cid", cid);
            json.put("at", at);
            JSONArray array = new JSONArray();
            for (String code : codes) {
                array.put(code);
            }
            json.put("ct", array);
            json.put("p", params);
            json.put("e", ecpm);
            json.put("te", te);
            return json;
        }
    }

    /**
     * A code offered for loading or playing. order 999999 marks the weighted pool, 0 is used in
     * price mode, and other values are waterfall positions. price is the ecpm or the bid price,
     * and bt and ct are tokens from a bid reply.
     */
    public static class Candidate {
        public CodeInfo code;
        public int order;
        public ExtraInfo extra;
        public SiInfo si;
        public double price;
        public String bt;
        public String ct;
    }

    public static class LogRecord {
        public long time;
        public int index;
        public int source;
        public int type;
        public int code;
        public String tag;
        public int status;
        public long duration;
        public String msg;
        public ExtraInfo ex;
        public SiInfo si;

        /**
         * Keys: S is the run sequence, R the index within the run, s the aid, t the type, c the
         * cid, T the code string, f the status, d the duration and m the message.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("S", time);
                json.put("R", index);
                json.put("s", source);
                json.put("t", type);
                json.put("c", code);
                json.put("T", tag);
                json.put("f", status);
                json.put("d", duration);
                json.put("m", msg);
                ExtraInfo extra = ex;
                if (extra != null) {
                    json.put("ex", extra.toJson());
                }
            } catch (JSONException e) {
                DaController.logDebug("json_err:" + e.toString());
                e.printStackTrace();
            }
            return json;
        }
    }

    public static class SiInfo {
        public long seq;
        public String type;
        public String bt;
    }

    /**
     * readyTime is set only by markPreloadOk, and dropExpiredPreload uses it for expiry. The code
     * string argument is not kept.
     */
    public static class PreloadEntry {
        public long readyTime;
        public boolean ready;
        public Candidate candidate;
        public long seq;

        public PreloadEntry(String code, boolean ready, Candidate candidate, long seq) {
            this.ready = ready;
            this.candidate = candidate;
            this.seq = seq;
        }
    }

    /**
     * startTime drives the 20 s stale check in isPlaying.
     */
    public static class PlayState {
        public long startTime;
        public Candidate candidate;

        public PlayState(long startTime, Candidate candidate) {
            this.startTime = startTime;
            this.candidate = candidate;
        }
    }

    /**
     * Price settings. base starts the current price, unit is added on each raise, and preUnit
     * above 0 enables higher-price rounds after preloads. maxTryUp caps tries per position, with 0
     * meaning no cap. ecpmStep spaces accepted codes above 1000.
     */
    public static class ThresholdConfig {
        public int base;
        public int unit;
        public int preUnit;
        public int maxTryUp;
        public int ecpmStep;

        public static ThresholdConfig parse(JSONObject json) {
            ThresholdConfig cfg = new ThresholdConfig();
            cfg.base = json.optInt("b");
            cfg.unit = json.optInt("u");
            cfg.preUnit = json.optInt("pu");
            cfg.maxTryUp = json.optInt("pu2");
            cfg.ecpmStep = json.optInt("mu");
            return cfg;
        }
    }

    public static class AdKey {
        public String id;
        public String key;
    }

    /**
     * Result of a play, sent by reportEnd. showCount counts 9 events, so only the first one is
     * acted on.
     */
    public static class PlayResult {
        public long value;
        public long duration;
        public int status;
        public int clickCount;
        public int hasMore;
        public String msg;
        public long showDuration;
        public ExtraInfo ex;
        public int at;
        public int showCount;

        /**
         * Reads the fields from the keys reportEnd writes; used for the show saved under reload_2.
         */
        public static PlayResult parse(JSONObject json) {
            PlayResult result = new PlayResult();
            result.value = json.optLong("p");
            result.duration = json.optInt("d");
            result.status = json.optInt("s");
            result.clickCount = json.optInt("c");
            result.hasMore = json.optInt("m");
            result.msg = json.optString("v");
            result.showDuration = json.optLong("D");
            result.ex = ExtraInfo.parse(json.optJSONObject("ex"));
            result.at = json.optInt("at");
            result.showCount = json.optInt("scnt");
            return result;
        }

        @Override
        public String toString() {
            return " r:" + status + " msg:" + msg;
        }
    }

    public static class ExtraInfo {
        public String fieldA;
        public String fieldB;
        public String fieldC;
        public Long fieldF;
        public Long fieldL;

        /**
         * Returns null for a null object, so absent ex data stays null.
         */
        public static ExtraInfo parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            ExtraInfo info = new ExtraInfo();
            info.fieldA = json.optString("a");
            info.fieldB = json.optString("b");
            info.fieldC = json.optString("c");
            info.fieldF = json.optLong("f");
            info.fieldL = json.optLong("l");
            return info;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("a", fieldA);
            json.put("b", fieldB);
            json.put("c", fieldC);
            json.put("f", fieldF);
            json.put("l", fieldL);
            return json;
        }
    }

    /**
     * Per-aid policy. Mode bit 1 lets a code be taken directly while count is below cap, mode 1
     * caps the aid, and bit 2 puts it in the weighted pool. preloadAd resets count and totalCount
     * each day.
     */
    public static class PolicyItem {
        public int aid;
        public int mode;
        public int weight;
        public int cap;
        public int rts;
        public LimitConfig limit;
        public int count = 0;
        public int totalCount = 0;
        public int today = 0;
        public int limitSec = 0;

        /**
         * The counters are read from the JSON too, so a stored policy keeps them across restarts.
         * A null object gives null.
         */
        public static PolicyItem parse(JSONObject json) {
            LimitConfig limit = new LimitConfig(); // a policy without its limit block limits nothing
            if (json == null) {
                return null;
            }
            PolicyItem item = new PolicyItem();
            item.aid = json.optInt("aid");
            item.mode = json.optInt("m");
            item.weight = json.optInt("w");
            item.cap = json.optInt("c");
            item.rts = json.optInt("rts");
            JSONObject sc = json.optJSONObject("sc");
            if (sc != null) {
                limit = new LimitConfig();
                limit.initValue = sc.optInt("a");
                limit.expireSec = sc.optInt("b");
                limit.gapSec = sc.optInt("c");
                limit.type = sc.optInt("p", -1);
                limit.codeGapSec = sc.optInt("c2");
            }
            item.limit = limit;
            item.count = json.optInt("cc");
            item.totalCount = json.optInt("tc");
            item.today = json.optInt("today");
            item.limitSec = json.optInt("limitSec");
            return item;
        }

        /**
         * Writes the counters under cc, tc, today and limitSec so parse restores them. limit must
         * not be null, which parse guarantees.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("aid", aid);
            json.put("m", mode);
            json.put("w", weight);
            json.put("c", cap);
            LimitConfig lc = limit;
            JSONObject sc = new JSONObject();
            sc.put("a", lc.initValue);
            sc.put("b", lc.expireSec);
            sc.put("c", lc.gapSec);
            sc.put("p", lc.type);
            sc.put("c2", lc.codeGapSec);
            json.put("sc", sc);
            json.put("cc", count);
            json.put("tc", totalCount);
            json.put("today", today);
            json.put("limitSec", limitSec);
            return json;
        }
    }

    /**
     * initValue and expireSec feed doInitEx, and expireSec also ages ready entries. gapSec and
     * codeGapSec are waits in seconds after a throttle reply. type -1 leaves the parallel-load
     * choice to the aid.
     */
    public static class LimitConfig {
        public int initValue;
        public int expireSec;
        public int gapSec;
        public int type = -1;
        public int codeGapSec;
    }

    /**
     * Bid stats for one aid: the floor sent with bid requests, the cooldown in seconds before a
     * losing price may be bid again, and the last price and time per position. The default
     * cooldown is 21600 (6 h), but parsed data without cd gets 0.
     */
    public static class PosStats {
        public int floor = 0;
        public int cooldown = 21600;
        public HashMap<Integer, PriceRecord> prices = new HashMap<>();

        public static PosStats parse(JSONObject json) {
            if (json == null) {
                return null;
            }
            PosStats stat = new PosStats();
            stat.floor = json.optInt("f");
            stat.cooldown = json.optInt("cd");
            JSONObject posData = json.optJSONObject("posData");
            if (posData != null) {
                Iterator<String> it = posData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONObject item = posData.optJSONObject(key);
                    PriceRecord record;
                    if (item == null) {
                        record = null;
                    } else {
                        record = new PriceRecord(0.0, 0);
                        record.prevE = item.optDouble("prevE");
                        record.prevTs = item.optLong("prevTs");
                    }
                    stat.prices.put(Integer.parseInt(key), record);
                }
            }
            return stat;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("f", floor);
                json.put("cd", cooldown);
                JSONObject posData = new JSONObject();
                for (Integer pos : prices.keySet()) {
                    PriceRecord record = prices.get(pos);
                    String key = "" + pos;
                    JSONObject item = new JSONObject();
                    try {
                        item.put("prevE", record.prevE);
                        item.put("prevTs", record.prevTs);
                    } catch (JSONException e) {
                        DaController.logDebug("json_err:" + e.toString());
                    }
                    posData.put(key, item);
                }
                json.put("posData", posData);
                return json;
            } catch (JSONException e) {
                DaController.logDebug("json_err:" + e.toString());
                return json;
            }
        }
    }

    public static class PriceRecord {
        public double prevE;
        public long prevTs;

        public PriceRecord(double prevE, int prevTs) {
            this.prevE = prevE;
            this.prevTs = prevTs;
        }
    }

    public static class CdsConfig {
        public HashMap<Integer, Integer> cdsMap = new HashMap<>();
    }

    /**
     * enabled decides in applyConfig whether bid codes are used. s4 and s12 are null when absent
     * from the JSON.
     */
    public static class BidConfig {
        public boolean enabled;
        public PosStats s4;
        public PosStats s12;

        public static BidConfig parse(JSONObject json) {
            BidConfig cfg = new BidConfig();
            cfg.enabled = json.optBoolean("en");
            cfg.s4 = PosStats.parse(json.optJSONObject("s_4"));
            cfg.s12 = PosStats.parse(json.optJSONObject("s_12"));
            return cfg;
        }
    }

    /**
     * ids lists the position's bid code ids; posId is not kept.
     */
    public static class PosCodes {
        public ArrayList<Integer> ids = new ArrayList<>();

        public PosCodes() {
        }

        public PosCodes(int posId, ArrayList<Integer> ids) {
            this.ids = ids;
        }
    }

    /**
     * A position's code list. codeIds and codeOrders are parallel lists. sortedIds starts in
     * configured order, and in price mode applyConfig replaces it with an ecpm-sorted copy.
     */
    public static class PosConfig {
        public int posId;
        public ArrayList<Integer> codeIds = new ArrayList<>();
        public ArrayList<Integer> codeOrders = new ArrayList<>();
        public ArrayList<Integer> sortedIds = new ArrayList<>();

        public static PosConfig parse(JSONObject json) {
            PosConfig pc = new PosConfig();
            pc.posId = json.optInt("p", 0);
            JSONArray cl = json.optJSONArray("cl");
            for (int i = 0; i < cl.length(); i++) {
                pc.codeIds.add(Integer.valueOf(cl.optInt(i)));
                pc.sortedIds.add(Integer.valueOf(cl.optInt(i)));
            }
            // One order is read per code id, and orders missing from a shorter co array read as 0.
            JSONArray co = json.optJSONArray("co");
            for (int i = 0; i < cl.length(); i++) {
                pc.codeOrders.add(Integer.valueOf(co.optInt(i)));
            }
            return pc;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("p", posId);
            JSONArray cl = new JSONArray();
            for (Integer id : codeIds) {
                cl.put(id);
            }
            json.put("cl", cl);
            JSONArray co = new JSONArray();
            for (Integer order : codeOrders) {
                co.put(order);
            }
            json.put("co", co);
            return json;
        }
    }
}
