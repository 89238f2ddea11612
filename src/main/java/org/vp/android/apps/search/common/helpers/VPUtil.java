package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Random class that holds scattered helpful methods.
 */
public class VPUtil {

    private static final String _TAG = VPUtil.class.getName();

    /**
     * Values below 1000 are printed as they are, including negatives. From 1000 to 999999, integer
     * division truncates, so 1999 gives "1k". From one million up, pDecimal fixed digits are used,
     * so 2500000 with 1 gives "2.5M". The decimal separator follows the default locale.
     */
    public static String SIFormat(int pValue, int pDecimal) {
        String result = "";
        NumberFormat format = NumberFormat.getInstance();
        // Without grouping, 1500000000 with 1 decimal gives "1500.0M" rather than "1,500.0M".
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(pDecimal);
        format.setMinimumFractionDigits(pDecimal);
        if (pValue >= 1000) {
            if (pValue < 1000000) {
                result = pValue / 1000 + "k";
            } else {
                result = format.format(pValue / 1000000.) + "M";
            }
        } else {
            result += pValue;
        }
        return result;
    }

    public static String SIFormat(String pStr) {
        return SIFormat(StringHelper.intValue(pStr), 1);
    }

    /**
     * Parses with the default-locale format, so in a comma-decimal locale "1,5" reads as 1.5.
     * Parsing stops at the first character that cannot be used, so "12abc" gives 12. Returns 0.0
     * when nothing can be parsed.
     */
    public static double formatThis(Object pObj) {
        String str = StringHelper.strSafe(pObj);
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(6);
        format.setMinimumFractionDigits(6);
        double result = 0.;
        try {
            result = format.parse(str).doubleValue();
        } catch (ParseException pe) {
            VPLog.w(_TAG, "Could not parse " + str + ": " + pe.toString());
        }
        return result;
    }

    /**
     * Searches the sections for the first one whose 'KEYS' map contains
     * a particular cell key and returns its index.
     *
     * @param pMasterArray Master array of cell arrays.
     * @param pCellKey Cell key you are searching for.
     * @return Index of first found section or -1 if there is none found.
     */
    public static int indexOfCellKey(ArrayList<HashMap<String, Object>> pMasterArray,
    String pCellKey) {
        VPLog.d(_TAG, "--- Start indexOfCellKey ---");
        int result = -1;
        // The first matching section wins. Sections without "KEYS" are skipped, and a "KEYS" value
        // must be a HashMap or the cast fails.
        for (int x = 0; x < pMasterArray.size(); x++) {
            HashMap<String, Object> section = pMasterArray.get(x);
            if (section.containsKey("KEYS")) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> row = (HashMap<String, Object>) section.get("KEYS");
                if (row.containsKey(pCellKey)) {
                    result = x;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds the row index and section number of a cell.
     * @param pCellToFind the HashMap to find in the masterArray.
     * @param pMasterArray the master array of sections to search in.
     * @return int array containing x and y coordinates, x is the
     * section, y is the row.
     */
    public static int[] indexOfCellValues(HashMap<String, Object> pCellToFind,
    ArrayList<HashMap<String, Object>> pMasterArray) {
        int x = 0; // Section number etc.
        for (HashMap<String, Object> section : pMasterArray) {
            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");
            if (cells.size() > 0) {
                int y = 0; // Row number.
                for (HashMap<String, Object> cell : cells) {
                    // Matches by map equality, so the first cell with equal contents is returned,
                    // not necessarily the same instance.
                    if (pCellToFind.equals(cell)) {
                        return new int[] { x, y };
                    }
                    y++;
                }
            }
            // x advances for every section, empty ones too, so it stays equal to the position in
            // pMasterArray.
            x++;
        }
        // Callers must check for null when the cell is not found.
        return null;
    }

    /**
     * Searches a flattened (single-level) ArrayList of HashMaps for
     * the index of a particular HashMap and returns it's integer
     * location.
     * @param pCellToFind The cell in the flattened cell Array needing to be
     * found.
     * @param pFlattenedArray The flattened (single-level) cell array holding
     * all of the cells.
     * @return The index of the cell being searched for. The size of the
     * array if nothing is found.
     */
    public static int indexOfCellInFlattenedCells(
    HashMap<String, Object> pCellToFind,
    ArrayList<HashMap<String, Object>> pFlattenedArray) {
        // When nothing matches, the loop runs to the end, so a list of 3 cells returns 3, one past
        // the last index.
        int result = 0;
        for (HashMap<String, Object> cellToFind : pFlattenedArray) {
            if (cellToFind.equals(pCellToFind)) {
                break;
            }
            result++;
        }
        return result;
    }

    /**
     * Converts dp to pixels.
     * 160dpi = 1dp = 1px
     * @param dp amount of density-independent-pixels (dp).
     * @return dp in pixels.
     */
    public static int dpToPx(int dp, Resources pResources) {
        DisplayMetrics displayMetrics = pResources.getDisplayMetrics();
        // The cast truncates: at density 1.5, 3dp is 4.5px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    public static int dpToPx(float dp, Resources pResources) {
        DisplayMetrics displayMetrics = pResources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @SuppressWarnings("unused")
    public static int getIdentifierWithString(Context pContext,
    String pImageName, String pType) {
        int result = 0;
        // Cuts at the first dot, so "icon.png" and "icon.v2.png" both look up "icon".
        // getIdentifier returns 0 when no resource has that name.
        if (pImageName.contains(".")) {
            pImageName = pImageName.substring(0, pImageName.indexOf("."));
        }
        result = pContext.getResources().getIdentifier(pImageName, pType,
            pContext.getPackageName());
        return result;
    }

    /**
     * Collects the postback values of every cell in every section.
     *
     * Cell keys whose values are maps produce lists of values, all other
     * keys produce single values.
     *
     * @param pSections the master structure for each section and all of it's cells.
     * @param pNeeded extra values added to the result, may be null.
     * @return All postback values as one dictionary.
     */
    public static HashMap<String, Object> grabPostBackArgumentsFromSections(
    ArrayList<HashMap<String, Object>> pSections, HashMap<String, Object> pNeeded) {
        VPLog.d(_TAG, "--- Start grabPostBackArgumentsFromSections ---");
        HashMap<String, Object> postBackValues = new HashMap<String, Object>();
        HashMap<String, Object> multipleValues = new HashMap<String, Object>();
        // Each cell's "KEYS" map names a postback key. Its value is either a cell field name,
        // giving one string, or a map, giving a list of maps. Cells are read in order, so a later
        // cell overwrites an earlier one with the same single-valued key.
        for (HashMap<String, Object> section : pSections) {
            ArrayList<HashMap<String, Object>> cells =
                HashMapHelper.getArrayList(section, "CELLS");
            for (HashMap<String, Object> cell : cells) {
                HashMap<String, Object> cellKeys =
                    HashMapHelper.getHashMap(cell, "KEYS");
                if (cellKeys.size() > 0) {
                    // Run through the keys of the cell.
                    Set<String> ownKeys = cellKeys.keySet();
                    for (String key : ownKeys) {
                        Object value = cellKeys.get(key);
                        if (value instanceof HashMap<?,?>) {
                            // The map gives, for each depth key, the cell key
                            // holding its value. The collected values are
                            // gathered into a list stored under 'key'.
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> depthValues = (HashMap<String, Object>) value;
                            // The key gets a list even if nothing is collected later, so the
                            // result can hold an empty list for it.
                            if (!multipleValues.containsKey(key)) {
                                multipleValues.put(key, new ArrayList<HashMap<String, Object>>());
                            }
                            Set<String> depthKeys = depthValues.keySet();
                            HashMap<String, Object> depthArrayValues = new HashMap<String, Object>();
                            boolean depthArrayValid = false;
                            for (String depthKey : depthKeys) {
                                Object depthValue = depthValues.get(depthKey);
                                if (depthValue instanceof String) {
                                    String fromMap = (String) depthValue;
                                    fromMap = HashMapHelper.getString(cell, fromMap);
                                    if (StringHelper.isStringValid(fromMap) &&
                                        StringHelper.isStringValid(depthKey)) {
                                        depthArrayValues.put(depthKey, fromMap);
                                    }
                                    // Set whenever a string depth value exists, even if every
                                    // lookup was empty, so an empty map can be appended below.
                                    depthArrayValid = true;

                                } else if (depthValue instanceof HashMap<?,?>) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, Object> childDepthValue = (HashMap<String, Object>) depthValue;
                                    // The cell holds a list of child maps under the depth key.
                                    ArrayList<HashMap<String, Object>> arrayArrays =
                                        HashMapHelper.getArrayList(cell, depthKey);
                                    if (arrayArrays != null && arrayArrays.size() > 0) {
                                        for (HashMap<String, Object> array : arrayArrays) {
                                            if (array != null && array.size() > 0) {
                                                Set<String> depthChildKeys =
                                                    childDepthValue.keySet();
                                                for (String depthChildKey : depthChildKeys) {
                                                    HashMap<String, Object> childDepthListArray =
                                                        new HashMap<String, Object>();
                                                    Object childDepthValueObj =
                                                        childDepthValue.get(depthChildKey);
                                                    // the value of the child key.
                                                    if (childDepthValueObj instanceof String) {
                                                        String fromMap = (String) childDepthValueObj;
                                                        fromMap = HashMapHelper.getString(array, fromMap);
                                                        if (StringHelper.isStringValid(fromMap) &&
                                                            StringHelper.isStringValid(depthChildKey)) {
                                                            childDepthListArray.put(depthChildKey, fromMap);
                                                            @SuppressWarnings("unchecked")
                                                            ArrayList<HashMap<String, Object>> keyListExisting =
                                                                (ArrayList<HashMap<String, Object>>) multipleValues.get(key);
                                                            if (keyListExisting == null) {
                                                                keyListExisting =
                                                                    new ArrayList<HashMap<String, Object>>();
                                                            }
                                                            keyListExisting.add(childDepthListArray);
                                                            multipleValues.put(key, keyListExisting);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (depthArrayValid) {
                                @SuppressWarnings("unchecked")
                                ArrayList<HashMap<String, Object>> keyListExisting =
                                    (ArrayList<HashMap<String, Object>>) multipleValues.get(key);
                                // this either NULL or it is the existing content.
                                if (keyListExisting == null) {
                                    keyListExisting = new ArrayList<HashMap<String, Object>>();
                                }
                                keyListExisting.add(depthArrayValues);
                                multipleValues.put(key, keyListExisting); // add back to master container.
                            }
                        } else {
                            String fromMap = StringHelper.strSafe(value);
                            fromMap = HashMapHelper.getString(cell, fromMap);
                            // Flag keys containing 'FG_' only send the first
                            // character of the value, or 'N' when there is none.
                            if (key.contains("FG_")) {
                                if (StringHelper.isStringValid(fromMap)) {
                                    fromMap = fromMap.substring(0, 1);
                                    postBackValues.put(key, fromMap);
                                } else {
                                    postBackValues.put(key, "N");
                                }
                            } else {
                                // Other single-valued keys are left out when the cell field is
                                // empty.
                                if (StringHelper.isStringValid(fromMap) &&
                                    StringHelper.isStringValid(key)) {
                                    postBackValues.put(key, fromMap);
                                }
                            }
                        }
                    }
                }
            }
        }
        // put all multiple valued keys as one arraylist each.
        Set<String> mulKeys = multipleValues.keySet();
        // Applied after the single values, so a list replaces a single value stored under the same
        // key.
        for (String mulKey : mulKeys) {
            postBackValues.put(mulKey, HashMapHelper.getArrayList(multipleValues, mulKey)); // add all.
        }

        // Add any extra values passed in.
        if (pNeeded != null && pNeeded.size() > 0) {
            // Applied last, so passed-in values override anything collected from the cells.
            postBackValues.putAll(pNeeded);
        }
        VPLog.d(_TAG, "Postback values are " + postBackValues);
        return postBackValues;
    }

    /**
     * Positions start at 0: 0 gives "a" and 25 gives "z". From 26 on, the 1-based number with a
     * dash is used, so 26 gives "-27".
     */
    public static String photoLetter(int pPosition) {
        if (pPosition < 26) {
            return Character.toString((char) (pPosition + 97));
        } else {
            return "-" + (pPosition + 1);
        }
    }

    /**
     * Builds the default map bounds from the app's MAXX, MAXY, MINX and
     * MINY values.
     *
     * @return LatLngBounds of the default area.
     */
    public static LatLngBounds getDefaultBounds() {
        double maxx = StringHelper.doubleValue(AppDefaults.getInstance().
            getAppValue("MAXX"));
        double maxy = StringHelper.doubleValue(AppDefaults.getInstance().
            getAppValue("MAXY"));
        double minx = StringHelper.doubleValue(AppDefaults.getInstance().
            getAppValue("MINX"));
        double miny = StringHelper.doubleValue(AppDefaults.getInstance().
            getAppValue("MINY"));
        // X is longitude and Y is latitude. LatLngBounds rejects a MINY greater than MAXY.
        LatLngBounds result = new LatLngBounds(new LatLng(miny, minx), new LatLng(maxy, maxx));
        return result;
    }

    /**
     * Method to determine if lat/lon is inside of the default app envelope.
     *
     * @param pLat the latitude.
     * @param pLon the longitude.
     * @return true if the lat/lon in bounds, false otherwise.
     */
    public static boolean isInsideDefaultEnvelope(double pLat, double pLon) {
        VPLog.d(_TAG, "--- Start isInsideDefaultEnvelope ---");
        boolean result = false;
        VPLog.d(_TAG, "lat: " + pLat + " lon: " + pLon);
        LatLngBounds defaultBounds = getDefaultBounds();
        double east = defaultBounds.northeast.longitude;
        double north = defaultBounds.northeast.latitude;
        double west = defaultBounds.southwest.longitude;
        double south = defaultBounds.southwest.latitude;
        // The edges count as inside, because only strictly smaller or larger values are rejected.
        if (pLat < south) {
            result = false;
        } else if (pLat > north) {
            result = false;
        } else if (pLon < west) {
            result = false;
        } else if (pLon > east) {
            result = false;
        } else {
            result = true;
        }
        if (result) {
            VPLog.d(_TAG, "isInsideDefaultEnvelope: true");
        } else {
            VPLog.d(_TAG, "isInsideDefaultEnvelope: false");
        }
        return result;
    }

    /**
     * Calculate the distance between two lat/lon points in meters
     * using the haversine formula.
     *
     * @return the distance between the two points in meters.
     */
    public static double caclRadiusMeters(double lat1, double lon1,
    double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = Math.toRadians(lat2);
        double lon2Rad = Math.toRadians(lon2);
        // approx radius of earth in km.
        int earthRadius = 6371;
        double v1 = lat1Rad - lat2Rad;
        double v2 = lon1Rad - lon2Rad;
        // Haversine with a mean earth radius of 6371 km. One degree of latitude gives about 111.19
        // km, returned as roughly 111195 m.
        double a = (Math.sin(v1 / 2) * Math.sin(v1 / 2)) +
            (Math.cos(lat1Rad) * Math.cos(lat2Rad)) *
            Math.sin(v2 / 2) * Math.sin(v2 / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double earth = earthRadius * c;
        return earth * 1000;
    }

    /**
     * Create a bitmap from a view.
     *
     * @param pView the view to draw.
     * @param pScale the scale of the bitmap, -1 or less to keep the size.
     * @return the view as a bitmap.
     */
    public static Bitmap bitmapFromView(View pView, float pScale) {
        int bottom = pView.getHeight();
        if (pView instanceof ScrollView) {
            // A ScrollView is measured by its first child so the whole content is captured, not
            // just the visible part. It must have a child.
            bottom = ((ScrollView) pView).getChildAt(0).getHeight();
        }
        //Create the bitmap and where width and height are based on the view.
        Bitmap result = Bitmap.createBitmap(pView.getWidth(), bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        //Set the background to be transparent
        canvas.drawColor(Color.TRANSPARENT);
        //Finally, draw the view.
        pView.draw(canvas);
        // Any value above -1 scales. setRectToRect with CENTER keeps the aspect ratio, so a
        // 200x100 view at 0.5 gives 100x50 and 1.0 keeps the size.
        if (pScale > -1.0f) {
            Matrix matrix = new Matrix();
            RectF in = new RectF(0, 0, result.getWidth(), result.getHeight());
            RectF out = new RectF(0, 0, result.getWidth() * pScale, result.getHeight() * pScale);
            matrix.setRectToRect(in, out, Matrix.ScaleToFit.CENTER);
            //Scale the bitmap.
            result = Bitmap
                .createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        }
        return result;
    }

    /**
     * Draws the view on a white background and saves it as a PNG file
     * in the given directory.
     *
     * @param pView the view to save to file.
     * @param pDirectory where to save the file.
     * @param pFilename the name of the file.
     * @param pScale the scale of the view to save.
     * @return the view saved as a file.
     */
    public static File writeViewToFile(View pView, String pDirectory,
    String pFilename, float pScale) throws IOException {
        File imageFile = null;
        // A null view is reported as FileNotFoundException, the same type thrown when the file
        // cannot be opened.
        if (pView == null) {
            VPLog.w(_TAG, "Warn: view is null");
            throw new FileNotFoundException();
        }
        int bottom = pView.getHeight();
        if (pView instanceof ScrollView) {
            bottom = ((ScrollView) pView).getChildAt(0).getHeight();
        }
        //Create the bitmap and where width and height are based on the view.
        Bitmap bitmap = Bitmap.createBitmap(pView.getWidth(), bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        //Set the background to be white.
        canvas.drawColor(Color.WHITE);
        //Finally, draw the view.
        pView.draw(canvas);
        imageFile = new File(pDirectory, pFilename);
        FileOutputStream out = new FileOutputStream(imageFile);
        //Scale the bitmap.
        if (pScale > -1.0f) {
            Matrix matrix = new Matrix();
            RectF in = new RectF(0, 0,
                bitmap.getWidth(), bitmap.getHeight());
            RectF out2 = new RectF(
                0, 0, bitmap.getWidth() * pScale, bitmap.getHeight() * pScale);
            matrix.setRectToRect(in, out2, Matrix.ScaleToFit.CENTER);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        }
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        VPLog.d(_TAG, "File wrote to: " + pDirectory + pFilename);
        return imageFile;
    }

    /**
     * Validate an email address.
     *
     * @param pEmail the email to validate.
     * @return true, is valid, false otherwise.
     */
    public static boolean validateEmail(String pEmail) {
        String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(pEmail);
        return matcher.matches();
    }

}
