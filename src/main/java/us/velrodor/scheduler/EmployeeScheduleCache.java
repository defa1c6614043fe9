/*
 * Holds a scheduling screen's item lists as in-memory MatrixCursors and one employee's per-item
 * times and percents in hash maps. Both, along with employee names, colours and 256-slot
 * availability masks, are persisted as delimited strings in SharedPreferences. Loads run inline or
 * on AsyncTasks that read the stored "itemIds" and "itemNames" lists. Each finished load or edit
 * sends a "us.velrodor.refresh" broadcast whose "data" extra is refreshCode plus 0 to 3. Cursors
 * pass along in a fixed order: getSummaryCursor copies itemCursor, then updateItemAt rebuilds
 * itemCursor from that copy and closes it, and timedItemCursor, getCommissionCursor and
 * updateCommissionAt do the same for percents.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.inventory.Item;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import com.clover.sdk.v3.inventory.IInventoryService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps item lists as MatrixCursors with columns _id, name, price and itemid, and reads
 * per-employee settings from SharedPreferences. Keys are "h" plus id for the 256-character
 * availability mask, "e" for the name, "f" for the full name, "c" for percents, "s" for times and
 * the bare id for the colour. "itemIds" and "itemNames" hold the item list.
 */
public class EmployeeScheduleCache {
    /**
     * Used only to look up item names while saving. It must be set by setItemRepository before
     * saveTimes, or before saveEmployeePercents with any key other than "7777777"; otherwise the
     * lookup throws and the save returns null.
     */
    private IInventoryService itemRepository;
    /**
     * Copy of itemCursor made by getSummaryCursor. getItemIdAt, getItemNameAt and updateItemAt
     * read it, and updateItemAt closes it.
     */
    private MatrixCursor summaryCursor = null;
    /**
     * Copy of timedItemCursor made by getCommissionCursor. The commission getters and
     * updateCommissionAt read it, and updateCommissionAt closes it.
     */
    private MatrixCursor commissionCursor = null;
    /**
     * Timed item list with "time1:time2:time3" in the price column. updateItems,
     * loadItemsFromPrefs, FilteredLoadTask and updateItemAt each replace it with a new cursor
     * instead of editing it in place.
     */
    private MatrixCursor itemCursor = null;
    /**
     * Commission list built by ItemLoadTask with "percent:secondPercent" in the price column, and
     * rebuilt by updateCommissionAt.
     */
    private MatrixCursor timedItemCursor = null;
    private Context context = null;
    /**
     * Employee whose "s" and "c" entries loadTimesFor and loadPercentFromPrefs read. Only
     * loadEmployeeItems and loadFilteredItems set it, so one of them must run before those reads.
     */
    private String employeeId = "";
    /**
     * Base of the broadcast "data" extra: refreshCode for the timed list and +2 for the commission
     * list. When nothing is stored and AppState.reportEmptyItems is set, the codes become +1 and
     * +3.
     */
    private int refreshCode = 0;
    /**
     * Number of stored item ids seen by the last background load, counted before any filtering.
     */
    private int itemCount = 0;
    /**
     * Values from the most recent load call. getTimeValue and getPercent return them, so they must
     * be read before the next load overwrites them.
     */
    private int primaryTime = 0;
    private int secondaryTime = 0;
    private int tertiaryTime = 0;
    private int percent = 0;
    private int secondPercent = 0;
    private SharedPreferences preferences = null;
    /**
     * Per-item values for the current employee, keyed by item id. saveTimes writes every key of
     * primaryTimes and saveEmployeePercents every key of percents, and each key needs a matching
     * key in the companion maps.
     */
    Map<String, Integer> primaryTimes = new HashMap<String, Integer>();
    Map<String, Integer> secondaryTimes = new HashMap<String, Integer>();
    Map<String, Integer> tertiaryTimes = new HashMap<String, Integer>();
    Map<String, Integer> percents = new HashMap<String, Integer>();
    Map<String, Integer> secondPercents = new HashMap<String, Integer>();

    /**
     * Last strings written by saveTimes and saveEmployeePercents, kept for their getters.
     */
    private String timeSummary = "";
    private String percentSummary = "";
    /**
     * Filter settings set by loadFilteredItems and read by FilteredLoadTask on its background
     * thread.
     */
    private boolean noFilter = false;
    private String searchText = "";
    private WeekView weekView;


    /**
     * code becomes the base of every refresh broadcast, and prefs holds every key this class reads
     * and writes.
     */
    public EmployeeScheduleCache(Context ctx, int code, SharedPreferences prefs, WeekView weekView) {
        this.context = ctx;
        this.refreshCode = code;
        this.preferences = prefs;
        this.weekView = weekView;
    }
    /**
     * Writes ids and names as two parallel colon-terminated lists, e.g. ids a and b become "a:b:".
     * The load tasks split these on ':' back into index-matched arrays. The cursor is rewound
     * afterwards so later readers start at row 0, and a read failure writes nothing.
     */
    private void saveItemsToPrefs() {
        SharedPreferences.Editor editor = preferences.edit();
        StringBuilder idKey = new StringBuilder();
        StringBuilder nameKey = new StringBuilder();

        if (this.itemCursor == null) {
            return;
        }
        try {
            itemCursor.moveToFirst();
            int itemIdColumn = itemCursor.getColumnIndex("itemid");
            int nameColumn = itemCursor.getColumnIndex("name");
            while (!itemCursor.isAfterLast()) {
                idKey.append(itemCursor.getString(itemIdColumn) + ":");
                nameKey.append(itemCursor.getString(nameColumn) + ":");
                itemCursor.moveToNext();
            }
            itemCursor.moveToFirst();
        } catch (Exception e) {
            return;
        }

        Log.d("saveItemsToPrefs", "SAVING TO KEY:" + nameKey.toString());

        editor.putString("itemIds", idKey.toString());
        editor.putString("itemNames", nameKey.toString());
        editor.apply();
    }
    /**
     * Persists the same replacement that getEmployeeColor applies only on read, so the stored
     * value is already the default next time.
     */
    private void ensureDefaultColor(String employeeId) {
        // Replace an unset or legacy colour with the default colour
        int color = preferences.getInt(employeeId, 0);
        if (color == 0 || color == 3438139) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(employeeId, -13339077);
            editor.apply();
        }
    }
    /**
     * ORs the stored masks into one array. For entries [all, A, B], where A has no stored mask and
     * B has '1' only at slot 20, the result is the default slots plus slot 20. A null list gives
     * the defaults, and a list of zero or one entries gives all false.
     */
    private boolean[] buildAvailabilityMask(java.util.List<String> ceIdentifiers) {
        boolean[] outputMask = new boolean[256];
        if (ceIdentifiers != null) {
            // Union of every employee's availability (the first entry is skipped);
            // employees without a stored mask contribute the default hours
            for (int ce = 1; ce < ceIdentifiers.size(); ce++) {
                String storedMask = preferences.getString("h" + ceIdentifiers.get(ce), "none");
                if (storedMask.equals("none")) {
                    for (int hr = 0; hr < 256; hr++) {
                        // Under the 24*(DAY_OF_WEEK-1)+hour indexing of isAvailableAt, these
                        // ranges are hours 8 through 16 inclusive, Monday to Friday; e.g. 32 =
                        // 24*1+8.
                        if ((hr >= 32 && hr <= 40) || (hr >= 56 && hr <= 64)
                                || (hr >= 80 && hr <= 88) || (hr >= 104 && hr <= 112)
                                || (hr >= 128 && hr <= 136)) {
                            outputMask[hr] = true;
                        }
                    }
                } else {
                    char[] availBlock = storedMask.toCharArray();
                    for (int hr = 0; hr < 256; hr++) {
                        // Only '1' marks a slot here, and the stored string must have at least 256
                        // characters or the index throws.
                        if (availBlock[hr] == '1') {
                            outputMask[hr] = true;
                        }
                    }
                }
            }
        } else {
            for (int hr = 0; hr < 256; hr++) {
                if ((hr >= 32 && hr <= 40) || (hr >= 56 && hr <= 64)
                        || (hr >= 80 && hr <= 88) || (hr >= 104 && hr <= 112)
                        || (hr >= 128 && hr <= 136)) {
                    outputMask[hr] = true;
                }
            }
        }
        return outputMask;
    }
    /**
     * Also 0 when no list has been loaded yet or after releaseCursors.
     */
    public int getCursorCount() {
        if (this.itemCursor != null) {
            return this.itemCursor.getCount();
        }
        return 0;
    }
    /**
     * Copies every itemCursor row into a fresh cursor, so updateItemAt can read the copy while it
     * replaces itemCursor. The previous copy is closed first, which leaves cursors returned
     * earlier unusable. If itemCursor is null, the copy comes back empty.
     */
    public MatrixCursor getSummaryCursor() {
        if (summaryCursor != null) {
            summaryCursor.close();
        }

        summaryCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});

        try {
            int columns = itemCursor.getColumnCount();
            if (itemCursor.moveToFirst()) {
                do {
                    Object[] values = new Object[columns];
                    values[0] = itemCursor.getInt(0);
                    values[1] = itemCursor.getString(1);
                    values[2] = itemCursor.getString(2);
                    values[3] = itemCursor.getString(3);
                    summaryCursor.addRow(values);
                } while (itemCursor.moveToNext());
            }
            // Left at row 0 for callers that iterate it directly.
            summaryCursor.moveToFirst();
        } catch (Exception e) { return summaryCursor; }
        return summaryCursor;
    }
    /**
     * Either of the two listed values maps to the default colour on read only; nothing is written
     * back.
     */
    public int getEmployeeColor(String employeeId) {
        int swatchColor = preferences.getInt(employeeId, 0);

        if ((swatchColor == 0) || (swatchColor == 3438139)) {
            swatchColor = -13339077;
        }
        return swatchColor;
    }
    /**
     * Slot index is 24*(DAY_OF_WEEK-1)+HOUR_OF_DAY as in isAvailableAt, so slots 0 to 167 are the
     * week's hours. Unlike buildAvailabilityMask, any stored character other than '0' counts as
     * available here.
     */
    public boolean[] getAvailabilityMask(String ceIdentifier, java.util.List<String> ceIdentifiers) {

        // "All Employees" entry - return union of all employees' availability
        if (ceIdentifier.equals(context.getString(R.string.allid))) {
            return buildAvailabilityMask(ceIdentifiers);
        }

        boolean[] outputMask = new boolean[256];

        String storedMask = preferences.getString("h" + ceIdentifier, "none");

        if (storedMask.equals("none")) {
            for (int hr = 0; hr < 256; hr++) {
                if(((hr>=32)&&(hr<=40))
                        ||((hr>=56)&&(hr<=64))
                        ||((hr>=80)&&(hr<=88))
                        ||((hr>=104)&&(hr<=112))
                        ||((hr>=128)&&(hr<=136)) ) {
                    outputMask[hr] = true;
                } else {
                    outputMask[hr] = false;
                }
            }
        } else {
            // The stored mask must have at least 256 characters; a shorter one throws out of this
            // method.
            char[] hourBinary = storedMask.toCharArray();
            for (int hr = 0; hr < 256; hr++) {
                outputMask[hr] = (hourBinary[hr] != '0');
            }
        }

        return outputMask;
    }
    /**
     * Returns "none" when saveEmployeeName has stored nothing for this id.
     */
    public String getEmployeeName(String ceIdentifier){
        return preferences.getString("e" + ceIdentifier, "none");
    }
    /**
     * Reads row idx of summaryCursor, so getSummaryCursor must have run since the last
     * updateItemAt or releaseCursors. An out-of-range idx leaves the cursor off its rows and
     * getString throws.
     */
    public String getItemIdAt(int idx){
        Log.d("getItemIdAt:","ESMC count:"+summaryCursor.getCount());
        summaryCursor.moveToPosition(idx);
        int itemIdColumn = summaryCursor.getColumnIndex("itemid");
        return summaryCursor.getString(itemIdColumn);
    }
    /**
     * A missing key makes get return null, and unboxing that into int throws, so the catch keeps
     * and stores the defaults 100 and 0. An unseen id therefore gives getPercent(1) = 100 and
     * lands in percents, to be written by the next saveEmployeePercents. If only secondPercents
     * lacks the key, the loaded first value is kept and 0 is stored for the second.
     */
    public void loadPercent(String itemId){
        percent = 100;
        secondPercent = 0;
        try {
            percent = percents.get(itemId);
            secondPercent = secondPercents.get(itemId);
            Log.d("service percent loaded version success", "got:" + percent + " percent2:" + secondPercent);
        } catch (Exception e){
            Log.d("loadPercent", "service time loaded version failed:" + itemId);
            //store the default values (100 and 0)
            percents.put(itemId,percent);
            secondPercents.put(itemId,secondPercent);
        }
        Log.d("loadPercent", "using:" + percent + " percent2:" + secondPercent);

    }
    /**
     * Same scheme as loadPercent, with defaults 60, 0 and 0. Values read before the failing lookup
     * are kept and written back: a found primary 45 with no secondary stores 45, 0, 0.
     */
    public void loadTimes(String itemId){
        primaryTime = 60;
        secondaryTime = 0;
        tertiaryTime = 0;
        try {
            primaryTime = primaryTimes.get(itemId);
            secondaryTime = secondaryTimes.get(itemId);
            tertiaryTime = tertiaryTimes.get(itemId);
            Log.d("service time loaded version success","got:"+primaryTime+" time2:"+secondaryTime+" time3:"+tertiaryTime);
        } catch (Exception e){
            Log.d("loadTimes", "service time loaded version failed:" + itemId);
            //load default value (60 and 0)
            primaryTimes.put(itemId,primaryTime);
            secondaryTimes.put(itemId,secondaryTime);
            tertiaryTimes.put(itemId,tertiaryTime);
        }
        Log.d("loadTimes", "using:" + primaryTime + " time2:" + secondaryTime + " time3:" + tertiaryTime);

    }
    /**
     * Same precondition as getItemIdAt: summaryCursor must be a current copy.
     */
    public String getItemNameAt (int idx){
        summaryCursor.moveToPosition(idx);
        int itemNameColumn = summaryCursor.getColumnIndex("name");
        return summaryCursor.getString(itemNameColumn);
    }
    /**
     * Looks up itemId in the "c" entry of ceIdentifier, stored as "id:p1-p2:name::" runs by
     * saveEmployeePercents, and falls back to the "7777777" entry. The sign shows which entry
     * answered: positive for the item's own, negative for the fallback, -100 when neither is
     * present. Unlike loadPercentFromPrefs, it leaves the maps untouched.
     */
    public int parseEmployeeValue (String itemId, String ceIdentifier){

        percent = 100;
        secondPercent = 0;

        String value;
        String[] split;
        int keyvalue = 1;
        value = preferences.getString("c" + ceIdentifier, "");

        if (value != null) {
            Log.d("SCHED-TABLE service", "checking:" + value + " for:" + itemId + " employee:" + employeeId);
            // Splitting "A:50-10:Cut::B:30-0:Wash::" on "B:" gives "A:50-10:Cut::" and
            // "30-0:Wash::". Splitting the second part on ':' starts with "30-0", giving percent
            // 30 and secondPercent 0.
            split = value.split(itemId+":");
            if(split.length>1) {

                keyvalue = 1;
            } else {
                keyvalue = 0;
                split = value.split("7777777:");
            }
            if (split.length > 1) {
                String[] valsplit = split[1].split(":");
                // A value needs a field after it, such as the name saveEmployeePercents writes; a
                // bare "30-0" yields one part and is ignored.
                if (valsplit.length > 1) {
                    if(valsplit[0].contains("-")){
                        String[] valsplit2 = valsplit[0].split("-");
                        try {
                            percent = Integer.parseInt(valsplit2[0]);
                            secondPercent = Integer.parseInt(valsplit2[1]);
                            if (keyvalue == 0) {
                                return -percent;
                            } else {
                                return percent;
                            }
                        } catch (Exception e){
                            Log.d("parseEmployeeValue", "illegal value:" + valsplit[0]);
                        }
                    } else {
                        try {
                            percent = Integer.parseInt(valsplit[0]);
                            secondPercent = 0;
                            if (keyvalue == 0) {
                                return -percent;
                            } else {
                                return percent;
                            }
                        } catch (Exception e){
                            Log.d("parseEmployeeValue", "illegal value:" + valsplit[0]);
                        }
                    }
                }
            }
        }
        // Reached when nothing parsed; the sign still reflects whether the item's own entry was
        // found.
        if (keyvalue == 0) {
            return -percent;
        } else {
            return percent;
        }
    }
    public int getItemCount(){
        return itemCount;
    }
    /**
     * Parses the "s" entry of the employeeId field, written by saveTimes as "id:t1-t2-t3:name::".
     * A bare "45" sets 45, 0, 0, and "45-15-10" sets all three. Parsed values also go into the
     * three maps so saveTimes writes them back. A missing entry returns 60 unstored, and a parse
     * failure returns whatever was parsed before it, also unstored.
     */
    public int loadTimesFor(String itemId){
        primaryTime = 60;
        secondaryTime = 0;
        tertiaryTime = 0;


        String value;
        String[] split;
        value = preferences.getString("s"+employeeId, "");

        if (value != null) {
            split = value.split(itemId+":");
            if(split.length>1) {
                String[] valsplit = split[1].split(":");
                if (valsplit.length > 1) {
                    if(!valsplit[0].contains("-")){
                        try {
                            primaryTime = Integer.parseInt(valsplit[0]);
                            secondaryTime = 0;
                            tertiaryTime = 0;
                            primaryTimes.put(itemId,primaryTime);
                            secondaryTimes.put(itemId,secondaryTime);
                            tertiaryTimes.put(itemId,tertiaryTime);
                            return primaryTime;
                        } catch (Exception e){
                            Log.d("loadTimesFor", "illegal value:" + valsplit[0]);
                        }
                    } else {
                        // A dashed value needs three parts; "45-15" fails on the third index and
                        // is not stored.
                        String[] valsplit2 = valsplit[0].split("-");

                        try {
                            //get the time for this item
                            primaryTime = Integer.parseInt(valsplit2[0]);
                            secondaryTime = Integer.parseInt(valsplit2[1]);
                            tertiaryTime = Integer.parseInt(valsplit2[2]);
                            primaryTimes.put(itemId,primaryTime);
                            secondaryTimes.put(itemId,secondaryTime);
                            tertiaryTimes.put(itemId,tertiaryTime);
                            return primaryTime;
                        } catch (Exception e){
                            Log.d("loadTimesFor", "illegal value:" + valsplit[0]);
                        }
                    }
                }
            }
        }

        return primaryTime;
    }
    public String getPercentSummary() {
        return percentSummary;
    }
    public String getTimeSummary() {
        return timeSummary;
    }
    /**
     * entry 1 to 3 selects a value from the last load; any other entry gives 0.
     */
    public int getTimeValue(int entry){
        switch (entry){
            case 1 : return primaryTime;
            case 2: return secondaryTime;
            case 3: return tertiaryTime;
        }
        return 0;
    }
    /**
     * Moves each RGB channel toward 255 by ratio and keeps alpha: c' = c*(1-ratio) + 255*ratio,
     * truncated to int. Red 100 at ratio 0.6 gives 40 + 153, roughly 193. Ratio 0 keeps the colour
     * and ratio 1 gives white.
     */
    public int blendColor(int color, float ratio) {
        float iRatio = 1.0f - ratio;

        int r = (int)((Color.red(color) * iRatio / 255f + ratio) * 255f);
        int g = (int)((Color.green(color) * iRatio / 255f + ratio) * 255f);
        int b = (int)((Color.blue(color) * iRatio / 255f + ratio) * 255f);

        return Color.argb(Color.alpha(color), r, g, b);
    }
    /**
     * Serialises every key of percents as "id:p1-p2:name::" into the "c" entry of employeeId, e.g.
     * "B:30-0:Wash::". The name is DEFAULT for the "7777777" key or when the repository returns no
     * item. commit makes the write finish before the string is returned. Any failure, such as a
     * key absent from secondPercents, returns null and writes nothing.
     */
    public String saveEmployeePercents(String employeeId){
        String saveVal;

        SharedPreferences.Editor editor = preferences.edit();
        String itemId;
        StringBuilder saveItem = new StringBuilder();
        ResultStatus status = new ResultStatus();
        Item item;
        try {
            Set entries = percents.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                itemId = entry.getKey().toString();
                if(!itemId.equals("7777777")) {
                    item = itemRepository.getItem(itemId, status);
                } else {
                    item = null;
                }
                saveVal = entry.getValue().toString();
                int secondaryValue = secondPercents.get(itemId);
                Log.d("saveEmployeePercents", "pair item:" + itemId+" key:" + entry.getKey() + " value:" + entry.getValue()+" stringvalue:"+saveVal);
                if(item==null){
                    saveItem.append(itemId+":"+saveVal+"-"+secondaryValue+":DEFAULT" + "::");
                } else {
                    saveItem.append(itemId+":"+saveVal+"-"+secondaryValue+":" + item.getName() + "::");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        String saveKey = "c"+employeeId;
        editor.putString(saveKey, saveItem.toString());
        boolean result = editor.commit();
        Log.d("saveEmployeePercents", "Saving:" + saveItem.toString()+" to:"+saveKey+" with result:"+result);

        percentSummary=saveItem.toString();

        return(saveItem.toString());
    }
    /**
     * Stores the mask as 256 '1'/'0' characters under "h" plus the id, then mirrors that string
     * into a ScheduleDatabase note whose customer field is that key. availabilityMask needs at
     * least 256 entries. The preference write happens before the try, so a database failure still
     * leaves the preference updated.
     */
    public void saveAvailabilityMask(String ceIdentifier, boolean[] availabilityMask, ScheduleDatabase db) {
        String maskKey = "h" + ceIdentifier;
        StringBuilder maskBuilder = new StringBuilder();
        SharedPreferences.Editor editor = preferences.edit();

        for (int block = 0; block < 256; block++) {
            maskBuilder.append(availabilityMask[block] ? "1" : "0");
        }
        editor.putString(maskKey, maskBuilder.toString());
        editor.apply();

        String uuid = db.getNoteUuidByCustomer(maskKey);
        Log.d("saveAvailabilityMask", "got note uuid:" + uuid);

        JSONObject noteJson = new JSONObject();
        try {
            noteJson.put("customer", maskKey);
            noteJson.put("data", maskBuilder.toString());
            java.util.Date created = new java.util.Date();
            SimpleDateFormat isoFmt = new SimpleDateFormat(context.getString(R.string.format5));
            noteJson.put("date", isoFmt.format(created));
            noteJson.put("millis", System.currentTimeMillis());
            // A uuid of two characters or fewer counts as no existing note, so a new one is saved;
            // otherwise the existing note is updated by its id.
            if (uuid.length() <= 2) {
                db.saveNote(noteJson);
            } else {
                noteJson.put("id", uuid);
                db.updateNote(noteJson);
            }
            AppUtils.sendToService(context, null, 7);
        } catch (Exception e) { }
    }
    /**
     * Does for primaryTimes what saveEmployeePercents does for percents, writing
     * "id:t1-t2-t3:name::" under "s" plus the id. Each key must exist in the other two time maps
     * and resolve to an item in itemRepository, or null is returned and nothing is written.
     */
    public String saveTimes(String employeeId){
        String saveVal;

        SharedPreferences.Editor editor = preferences.edit();
        String itemId;
        StringBuilder saveItem = new StringBuilder();
        ResultStatus status = new ResultStatus();
        Item item;
        try {
            Set entries = primaryTimes.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                itemId = entry.getKey().toString();
                item = itemRepository.getItem(itemId, status);
                saveVal = entry.getValue().toString();
                int secondaryValue = secondaryTimes.get(itemId);
                int tertiaryValue = tertiaryTimes.get(itemId);
                Log.d("saveTimes", "pair item:" + itemId+" key:" + entry.getKey() + " value:" + entry.getValue()+" stringvalue:"+saveVal);
                saveItem.append(itemId+":"+saveVal+"-"+secondaryValue+"-"+tertiaryValue+":" + item.getName() + "::");
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        String saveKey = "s"+employeeId;
        editor.putString(saveKey, saveItem.toString());
        boolean result = editor.commit();
        Log.d("saveTimes", "Saving:" + saveItem.toString()+" to:"+saveKey+" with result:"+result);

        timeSummary=saveItem.toString();

        return(saveItem.toString());
    }
    /**
     * saveEmployeePercents writes only keys present in percents, so a key set only through index 2
     * stays in memory and is not saved.
     */
    public void setPercentValue(String itemId,int index, int value){
        // index 1 falls through and also sets the second percent
        switch (index){
            case 1 :
                percents.put(itemId,value);
            case 2:
                secondPercents.put(itemId,value);
        }
    }
    /**
     * Copies cursor's rows into a new itemCursor and broadcasts refreshCode. A non-null but empty
     * cursor starts a FilteredLoadTask over all stored items instead, and that task broadcasts on
     * its own.
     */
    public void updateItems(boolean firstpass,MatrixCursor cursor){
        if( (cursor!=null) && (cursor.getCount()<=0)){
            loadFilteredItems(true, context.getString(R.string.allid),"");
            return;
        }

        // Cached times are dropped, so loadTimes falls back to defaults until loadTimesFor refills
        // the maps.
        clearTimes();

        if(itemCursor!=null) {
            itemCursor.close();
        }
        // If copying fails, the catch makes the caller's cursor itself the item list, so a later
        // rebuild closes it. A null cursor leaves itemCursor null.
        try {
            itemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            int columns = cursor.getColumnCount();
            if (cursor.moveToFirst()) {
                do {
                    Object[] values = new Object[columns];
                    values[0] = cursor.getInt(0);
                    values[1] = cursor.getString(1);
                    values[2] = cursor.getString(2);
                    values[3] = cursor.getString(3);
                    itemCursor.addRow(values);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) { itemCursor = cursor; }

        // Stores the list as "itemIds" and "itemNames", which both background tasks and
        // loadItemsFromPrefs read.
        if(firstpass) {
            saveItemsToPrefs();
        }

        Intent intent = new Intent("us.velrodor.refresh");
        intent.putExtra("data", refreshCode);
        context.sendBroadcast(intent);
    }
    /**
     * Rebuilds itemCursor synchronously from the stored lists with price "NA". With no stored
     * list, the "none" default gives a single row whose name and id are both "none". Any failure
     * returns before the broadcast, leaving a partly filled cursor and no refresh.
     */
    public void loadItemsFromPrefs(){
        clearTimes();

        if(itemCursor!=null){
            itemCursor.close();
        }
        try {
            itemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            String itemKey = "", nameKey = "";
            String[] itemIds, itemNames;

            itemKey = preferences.getString("itemIds", "none");
            nameKey = preferences.getString("itemNames", "none");
            itemIds = itemKey.split(":");
            itemNames = nameKey.split(":");
            // a cleared list ("") adds no row, as in MainActivity's ItemLoadTask
            for (int i = 0; i < itemIds.length && !itemIds[i].equals(""); i++) {
                itemCursor.addRow(new Object[]{i, itemNames[i], "NA", itemIds[i]});
            }
        } catch (Exception e){
            return;
        }

        Intent intent = new Intent("us.velrodor.refresh");
        intent.putExtra("data", refreshCode);
        context.sendBroadcast(intent);
    }
    /**
     * Stores fullName under "f" followed by the employee id.
     */
    public void saveEmployeeFullName(String employeeId, String fullName){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("f"+employeeId, fullName);
        editor.apply();
    }
    /**
     * Read back by getEmployeeName; populateEmployees calls it for every listed employee.
     */
    public void saveEmployeeName(String employeeId, String employeeName){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("e"+employeeId, employeeName);
        editor.apply();
    }
    public void setItemRepository(IInventoryService itemRepository) {
        this.itemRepository = itemRepository;
    }
    /**
     * saveTimes writes only keys present in primaryTimes, so a key set through index 2 or 3 alone
     * is not saved.
     */
    public void setTimeValue(String itemId,int index, int value){
        // lower indexes fall through and also set the later times
        switch (index){
            case 1 : primaryTimes.put(itemId,value);
            case 2: secondaryTimes.put(itemId,value);
            case 3: tertiaryTimes.put(itemId,value);
        }
    }

    /**
     * Sets employeeId before starting ItemLoadTask, which reads it through loadPercentFromPrefs on
     * the background thread; firstLoad and searchText are unused. Percents are cleared first so
     * that task refills them for this employee only.
     */
    public void loadEmployeeItems(boolean firstLoad, String employeeId, String searchText) {
        clearPercents();

        this.employeeId = employeeId;
        ItemLoadTask asyncTask = new ItemLoadTask();
        asyncTask.execute();

    }
    /**
     * firstLoad lists every stored item and clears the search. Otherwise a non-empty searchText
     * keeps items whose lowercased name contains searchText as given, and an empty one keeps items
     * with a primary time above 0. With times A 60 and B 0 and no search, only A is listed.
     */
    public void loadFilteredItems(boolean firstLoad, String employeeId, String searchText) {
        clearTimes();

        this.employeeId = employeeId;

        this.noFilter = firstLoad;
        if(firstLoad){
            this.searchText = "";
        } else {
            this.searchText = searchText;
        }

        FilteredLoadTask task = new FilteredLoadTask();
        task.execute();
    }
    /**
     * Same as updateItemAt, for commissionCursor into timedItemCursor with
     * "percent1:percent2". getCommissionCursor must be called again before commission rows
     * are read.
     */
    public void updateCommissionAt (int idx, int percent1, int percent2){
        try {
            if(timedItemCursor!=null){
                timedItemCursor.close();
            }
            timedItemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            commissionCursor.moveToFirst();
            int nameColumn = commissionCursor.getColumnIndex("name");
            int priceColumn = commissionCursor.getColumnIndex("price");
            int idColumn = commissionCursor.getColumnIndex("itemid");

            String name;
            String itemId;
            String price;

            int i = 0;
            while (!commissionCursor.isAfterLast()) {
                name = commissionCursor.getString(nameColumn);
                itemId = commissionCursor.getString(idColumn);
                price = commissionCursor.getString(priceColumn);
                // Positions follow row order, so idx is the same row index getCommissionItemId
                // uses.
                if (idx == commissionCursor.getPosition()) {
                    String val = percent1+":"+percent2;
                    timedItemCursor.addRow(new Object[]{i, name, val, itemId});
                    Log.d("changed:", "changing just pos:" + idx + " to:" + val);
                    i++;
                } else {
                    timedItemCursor.addRow(new Object[]{i, name, price, itemId});
                    i++;
                }
                commissionCursor.moveToNext();
            }
            commissionCursor.close();
        } catch (Exception e){
            this.timedItemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
        }

        Intent intent = new Intent("us.velrodor.refresh");
        // Same code ItemLoadTask sends for a filled commission list.
        intent.putExtra("data", refreshCode+2);
        context.sendBroadcast(intent);
    }
    /**
     * Rebuilds itemCursor from summaryCursor, putting "time1:time2:time3" in the price
     * column of row idx only. summaryCursor is closed afterwards, so getSummaryCursor must be
     * called again before getItemIdAt or getItemNameAt. On failure itemCursor is left empty.
     */
    public void updateItemAt(int idx,int time1, int time2, int time3){

        try {
            if(itemCursor!=null){
                itemCursor.close();
            }
            itemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            summaryCursor.moveToFirst();
            int nameColumn = summaryCursor.getColumnIndex("name");
            int priceColumn = summaryCursor.getColumnIndex("price");
            int idColumn = summaryCursor.getColumnIndex("itemid");

            String name;
            String itemId;
            String price;

            int i = 0;
            while (!summaryCursor.isAfterLast()) {
                name = summaryCursor.getString(nameColumn);
                itemId = summaryCursor.getString(idColumn);
                price = summaryCursor.getString(priceColumn);
                if (idx == summaryCursor.getPosition()) {
                    String val = time1+":"+time2+":"+time3;
                    itemCursor.addRow(new Object[]{i, name, val, itemId});
                    Log.d("changed:", "changing just pos:" + idx + " to:" + val);
			    i++;
		    } else {
                    itemCursor.addRow(new Object[]{i, name, price, itemId});
			    i++;
		    }
                summaryCursor.moveToNext();
            }
            summaryCursor.close();
	    } catch (Exception e){
            this.itemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
        }

        Intent intent = new Intent("us.velrodor.refresh");
        // Same code a non-empty FilteredLoadTask sends.
        intent.putExtra("data", refreshCode);
        context.sendBroadcast(intent);

    }
    /**
     * Fills employees and employeeSystemIds in parallel, with the all-employees entry at index 0,
     * and the WeekView arrays use the same indexes. On the first pass, or with no active ids, the
     * stored "allEmployeeIds" and "allEmployeeNames" lists are used. Otherwise employeeNameList
     * gives the names for activeEmployeeIdList.
     */
    public void populateEmployees(boolean firstPass, java.util.List<String> employees, java.util.List<String> employeeSystemIds, java.util.List<String> activeEmployeeIdList, java.util.List<String> employeeNameList){

        // Index 0 of both lists is the all-employees entry; getAvailabilityMask recognises its id
        // and returns the union.
        employees.add(context.getString(R.string.allemployees));
        employeeSystemIds.add(context.getString(R.string.allid));
        try {
            String employeeNames;
            String employeeIds;

            Log.d("populateEmployees", "eo:" + firstPass + " ceidsize:" + activeEmployeeIdList.size());

            if((firstPass)||(activeEmployeeIdList.size()<=0)) {
                StringBuilder filterList = new StringBuilder();
                employeeIds = preferences.getString("allEmployeeIds", "");
                employeeNames = preferences.getString("allEmployeeNames", "");
                if(employeeIds.equals("")) {
                    // With no stored ids, only the all-employees entry is added, and WeekView and
                    // AppState are not updated.
                    return;
                }

                String[] ids = employeeIds.split(":");
                String[] names = employeeNames.split(":");

                for (int i = 0; i < ids.length; i++) {
                    // Duplicate names are dropped even with different ids: filterList ":A:B" plus
                    // ":" contains ":B:", so a second B is skipped.
                    if ((filterList + ":").contains(":" + names[i] + ":")) {
                        Log.d("populateEmployees", "filtering out:" + names[i]);
                    } else {
                        filterList.append(":" + names[i]);
                        employees.add(names[i]);
                        employeeSystemIds.add(ids[i]);
                        ensureDefaultColor(ids[i]);
                        saveEmployeeName(ids[i], names[i]);
                    }
                }
            } else {
                // employeeNameList must be at least as long as activeEmployeeIdList, since indexes
                // pair up; no name de-duplication is done here.
                for(int i=0; i<activeEmployeeIdList.size(); i++ ){
                    String employeeId = activeEmployeeIdList.get(i);
                    employees.add(employeeNameList.get(i));
                    employeeSystemIds.add(employeeId);
                    // Replace an unset or legacy stored colour with the default
                    ensureDefaultColor(employeeId);
                    saveEmployeeName(employeeId,employeeNameList.get(i));
                }
            }

            // Pass employee names to WeekView
            weekView.setEmployeeList(employees);

            // Build color and availability arrays for WeekView
            int[] dayHeaderColors = new int[employees.size() + 1];
            // The colour arrays have one spare slot; index i matches employees and
            // employeeSystemIds.
            int[] blockColors = new int[employees.size() + 1];
            boolean[][] availabilities = new boolean[employees.size()][];

            for(int i = 0; i < employeeSystemIds.size(); i++) {
                // Ratio 0.6 gives a clear tint for day headers, and 0.96 an almost-white block
                // background.
                dayHeaderColors[i] = blendColor(getEmployeeColor(employeeSystemIds.get(i)), 0.6F);
                blockColors[i] = blendColor(getEmployeeColor(employeeSystemIds.get(i)), 0.96F);
                // Passing the full id list lets index 0 build the union of all employees, skipping
                // index 0 itself.
                availabilities[i] = getAvailabilityMask(employeeSystemIds.get(i), employeeSystemIds);
            }

            weekView.setEmployeeData(dayHeaderColors, blockColors, availabilities);

            // The count includes the all-employees entry.
            AppState.employeeCount = employees.size();

        } catch (Exception e){
            e.printStackTrace();
        }
    }
    public void clearPercents(){
        percents.clear();
        secondPercents.clear();
    }
    public void clearTimes(){
        primaryTimes.clear();
        secondaryTimes.clear();
        tertiaryTimes.clear();
    }
    /**
     * Afterwards getCursorCount returns 0 and getSummaryCursor returns an empty cursor, while the
     * row getters throw until lists are loaded again.
     */
    public void releaseCursors(){
        if(summaryCursor!=null){
            summaryCursor.close();
        }
        summaryCursor=null;
        if(itemCursor!=null){
            itemCursor.close();
        }
        itemCursor = null;
        if(commissionCursor!=null){
            commissionCursor.close();
        }
        commissionCursor = null;
        if(timedItemCursor!=null){
            timedItemCursor.close();
        }
        timedItemCursor = null;
    }
    /**
     * Maps the appointment start to slot 24*(DAY_OF_WEEK-1)+HOUR_OF_DAY: Tuesday (3) at 9:00 gives
     * 57, inside the default 56-64 range. Only '1' counts in a stored mask. A null, empty or
     * "12345" id, or any failure such as a short stored mask, returns true.
     */
    public boolean isAvailableAt(String employeeId, MainActivity.AppointmentData appt){

        if((employeeId==null)||(employeeId.equals(""))||(employeeId.equals("12345"))){
            return true;
        }
        try {
            int hourPos = 24 * (appt.eventDate.get(Calendar.DAY_OF_WEEK) - 1) + appt.eventDate.get(Calendar.HOUR_OF_DAY);
            String storedMask = preferences.getString("h"+employeeId, "none");
            if (storedMask.equals("none")) {
                return (((hourPos >= 32) && (hourPos <= 40)) || ((hourPos >= 56) && (hourPos <= 64))
                        || ((hourPos >= 80) && (hourPos <= 88)) || ((hourPos >= 104) && (hourPos <= 112))
                        || ((hourPos >= 128) && (hourPos <= 136)));
            } else {
                char[] hourBinary = storedMask.toCharArray();
                return (hourBinary[hourPos] == '1');
            }
        } catch (Exception e){}

        return true;
    }

    /**
     * index 1 or 2 selects a value from the last percent load; any other index gives 0.
     */
    public int getPercent(int index) {
        switch(index){
            case 1 : return percent;
            case 2: return secondPercent;
        }
        return 0;
    }
    /**
     * Copies timedItemCursor into a fresh commissionCursor and closes the previous one. Before any
     * ItemLoadTask or updateCommissionAt has run, timedItemCursor is null and the result is empty.
     */
    public MatrixCursor getCommissionCursor(){
        if(commissionCursor!=null) {
            commissionCursor.close();
        }

        commissionCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
        try {
            int columns = timedItemCursor.getColumnCount();
            if (timedItemCursor.moveToFirst()) {
                do {
                    Object[] values = new Object[columns];
                    values[0] = timedItemCursor.getInt(0);
                    values[1] = timedItemCursor.getString(1);
                    values[2] = timedItemCursor.getString(2);
                    values[3] = timedItemCursor.getString(3);
                    commissionCursor.addRow(values);
                } while (timedItemCursor.moveToNext());
            }
            commissionCursor.moveToFirst();
        } catch (Exception e) { return commissionCursor; }
        return commissionCursor;
    }
    /**
     * Row idx of the copy made by getCommissionCursor; an out-of-range idx throws.
     */
    public String getCommissionItemId(int idx) {
        Log.d("getItemIdAt:","ESMC commission count:"+commissionCursor.getCount());
        commissionCursor.moveToPosition(idx);
        int itemIdColumn = commissionCursor.getColumnIndex("itemid");
        return commissionCursor.getString(itemIdColumn);
    }
    public String getCommissionItemName(int idx){
        commissionCursor.moveToPosition(idx);
        int itemNameColumn = commissionCursor.getColumnIndex("name");
        return commissionCursor.getString(itemNameColumn);
    }

    /**
     * Same lookup as parseEmployeeValue, but for the employeeId field and always positive. A parse
     * success also puts the pair into the maps so saveEmployeePercents keeps it. Fallback hits are
     * stored under itemId, so a later save writes an item-specific entry carrying the fallback
     * percent.
     */
    public int loadPercentFromPrefs(String itemId) {

        percent = 100;
        secondPercent = 0;

        try {
            String value;
            String[] split;

            value = preferences.getString("c" + employeeId, "");
            if(value==null){
                return percent;
            }
            split = value.split(itemId + ":");
            if (split.length > 1) {

            } else {
                split = value.split("7777777:");
            }
            if (split.length > 1) {
                String[] valsplit = split[1].split(":");
                if (valsplit.length > 1) {
                    if(valsplit[0].contains("-")){
                        String[] valsplit2 = valsplit[0].split("-");
                        try {
                            percent = Integer.parseInt(valsplit2[0]);
                            secondPercent = Integer.parseInt(valsplit2[1]);
                            percents.put(itemId,percent);
                            secondPercents.put(itemId,secondPercent);
                            return percent;
                        } catch (Exception e){
                            Log.d("loadPercentFromPrefs", "illegal value:" + valsplit[0]);
                        }
                    } else {
                        try {
                            percent = Integer.parseInt(valsplit[0]);
                            secondPercent = 0;
                            percents.put(itemId,percent);
                            secondPercents.put(itemId,0);
                            return percent;
                        } catch (Exception e){
                            Log.d("loadPercentFromPrefs", "illegal value:" + valsplit[0]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return percent;
        }
        return percent;
    }

    /**
     * Builds timedItemCursor on a background thread, one row per stored item, loading each through
     * loadPercentFromPrefs so the maps fill for saveEmployeePercents. onPostExecute runs on the UI
     * thread and broadcasts refreshCode+2. When nothing was stored and AppState.reportEmptyItems
     * is set, it broadcasts refreshCode+3 instead.
     */
    public class ItemLoadTask extends AsyncTask<Void, Void, Void> {

        boolean hasValues = true;

        @Override
        protected final Void doInBackground(Void... args) {
            if(timedItemCursor!=null){
                timedItemCursor.close();
            }
            timedItemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            int i = 0;
            int j = 0;
            String itemKey = "", nameKey = "";
            String[] itemIds, itemNames;

            itemKey = preferences.getString("itemIds", "");
            // An empty stored list leaves timedItemCursor empty rather than null.
            if(itemKey.equals("")){
                hasValues = false;
                return null;
            }
            nameKey = preferences.getString("itemNames", "");
            itemIds = itemKey.split(":");
            // itemNames needs an entry for every id; a shorter list throws on the background
            // thread.
            itemNames = nameKey.split(":");
            Log.d("ItemLoadTask", "service key:" + itemKey+" length:"+itemIds.length);
            itemCount = itemIds.length;
            for (i = 0; i < itemIds.length; i++) {
                loadPercentFromPrefs(itemIds[i]);
                // percent and secondPercent are the fields loadPercentFromPrefs just set, read
                // before the next call overwrites them.
                timedItemCursor.addRow(new Object[]{j, itemNames[i], percent+":"+secondPercent, itemIds[i]});
                j++;
            }
            timedItemCursor.moveToFirst();
            return null;
        }
        @Override
        protected void onPostExecute(final Void unused) {
            Intent intent = new Intent("us.velrodor.refresh");
            int code = refreshCode + 2;
            if(!hasValues&&AppState.reportEmptyItems){
                code = refreshCode + 3;
            }
            intent.putExtra("data", code);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds itemCursor from the stored list, loading each item's times through loadTimesFor and
     * keeping rows by the filter loadFilteredItems set. _id is renumbered from 0 over the kept
     * rows. onPostExecute broadcasts refreshCode, or refreshCode+1 when nothing was stored and
     * AppState.reportEmptyItems is set.
     */
    public class FilteredLoadTask extends AsyncTask<Void, Void, Void> {
        boolean hasValues = true;
        @Override
        protected final Void doInBackground(Void... args) {
            if(itemCursor!=null){
                itemCursor.close();
            }

            itemCursor = new MatrixCursor(new String[] {"_id", "name", "price", "itemid"});
            int i = 0;
            int j = 0;
            String itemKey = "", nameKey = "";
            String[] itemIds, itemNames;

            itemKey = preferences.getString("itemIds", "");
            if(itemKey.equals("")){
                hasValues = false;
                return null;
            }
            nameKey = preferences.getString("itemNames", "");
            itemIds = itemKey.split(":");
            itemNames = nameKey.split(":");
            Log.d("FilteredLoadTask", "service key:" + itemKey+" length:"+itemIds.length);
            itemCount = itemIds.length;
            for (i = 0; i < itemIds.length; i++) {

                // Also fills the time maps for every stored item, including items the filter
                // drops, so saveTimes writes them all.
                loadTimesFor(itemIds[i]);

                // The checks run in order: noFilter keeps all rows, then a search match, then a
                // positive primary time.
                if(noFilter){
                    itemCursor.addRow(new Object[]{j, itemNames[i], primaryTime+":"+secondaryTime+":"+tertiaryTime, itemIds[i]});
                    j++;
                } else if (!searchText.equals("")){
                    if (itemNames[i].toLowerCase().contains(searchText)) {
                        itemCursor.addRow(new Object[]{j, itemNames[i], primaryTime+":"+secondaryTime+":"+tertiaryTime, itemIds[i]});
                        j++;
                    }
                } else if (primaryTime > 0) {
                    itemCursor.addRow(new Object[]{j, itemNames[i], primaryTime+":"+secondaryTime+":"+tertiaryTime, itemIds[i]});
                    j++;
                }
            }
            itemCursor.moveToFirst();
            return null;
        }
        @Override
        protected void onPostExecute(final Void unused) {


            Intent intent = new Intent("us.velrodor.refresh");
            int code = refreshCode;
            if(!hasValues&&AppState.reportEmptyItems) {
                code = refreshCode +1;
            }
            intent.putExtra("data", code);
            context.sendBroadcast(intent);

        }

    }
}
