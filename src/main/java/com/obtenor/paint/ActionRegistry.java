/*
 * Keeps two global name-to-class tables, one for drawable types and one for action types, so a
 * type can be found by a string name and a class can be mapped back to its name. Both tables are
 * static ArrayMaps filled by registerAll, which runs its body only on its first call. The register
 * methods key each class by its simple name. Lookups by name return null for unknown names, while
 * reverse lookups return an empty string.
 */
package com.obtenor.paint;

import android.util.ArrayMap;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.action.CleanAction;
import com.obtenor.paint.action.ConvertImageAction;
import com.obtenor.paint.action.DeleteAction;
import com.obtenor.paint.action.EraseAction;
import com.obtenor.paint.action.EraseMaterialAction;
import com.obtenor.paint.action.FunPenAction;
import com.obtenor.paint.action.InsertImageAction;
import com.obtenor.paint.action.InsertTextAction;
import com.obtenor.paint.action.MoveAndZoomAction;
import com.obtenor.paint.action.MultiTextWidthAction;
import com.obtenor.paint.action.PasteAction;
import com.obtenor.paint.action.PenAction;
import com.obtenor.paint.action.PolygonAction;
import com.obtenor.paint.action.RotateAction;
import com.obtenor.paint.action.SelectAction;
import com.obtenor.paint.drawable.EraseMaterial;
import com.obtenor.paint.drawable.Eraser;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.drawable.Polygon;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.ShapeMaterial;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.drawable.polygon.ArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.BothArrowLinePolygon;
import com.obtenor.paint.drawable.polygon.CirclePolygon;
import com.obtenor.paint.drawable.polygon.ConePolygon;
import com.obtenor.paint.drawable.polygon.CubePolygon;
import com.obtenor.paint.drawable.polygon.CylinderPolygon;
import com.obtenor.paint.drawable.polygon.DashLinePolygon;
import com.obtenor.paint.drawable.polygon.EquTrianglePolygon;
import com.obtenor.paint.drawable.polygon.FrustumPolygon;
import com.obtenor.paint.drawable.polygon.HalfSpherePolygon;
import com.obtenor.paint.drawable.polygon.LinePolygon;
import com.obtenor.paint.drawable.polygon.PentagramPolygon;
import com.obtenor.paint.drawable.polygon.PyramidPolygon;
import com.obtenor.paint.drawable.polygon.RectanglePolygon;
import com.obtenor.paint.drawable.polygon.RhombusPolygon;
import com.obtenor.paint.drawable.polygon.RightTrianglePolygon;
import com.obtenor.paint.drawable.polygon.SpherePolygon;
import com.obtenor.paint.drawable.polygon.SquareFrustumPolygon;
import com.obtenor.paint.drawable.polygon.TrapeziumPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPrismPolygon;
import com.obtenor.paint.drawable.polygon.TriangularPyramidPolygon;

import java.util.Iterator;
import java.util.Map;

import org.caldavan.paint.action.InsertOfficeAction;
import org.caldavan.paint.drawable.OfficeMaterial;
import org.caldavan.paint.drawable.PPTMaterial;
import org.caldavan.paint.drawable.PdfMaterial;
import org.caldavan.paint.drawable.WordMaterial;

public class ActionRegistry {
    /**
     * Public and mutable, so any caller can add or replace entries; a later put with an equal key
     * replaces the earlier class.
     */
    public static Map<String, Class> drawables = new ArrayMap<>();
    public static Map<String, Class> actions = new ArrayMap<>();

    /**
     * Keys by getSimpleName, so two classes with the same simple name in different packages share
     * one key and the later registration wins.
     */
    public static void registerAction(Class action) {
        actions.put(action.getSimpleName(), action);
    }

    public static void registerDrawable(Class drawable) {
        drawables.put(drawable.getSimpleName(), drawable);
    }

    /**
     * Returns null when the name was never registered; the containsKey check leaves ret at null in
     * that case.
     */
    public static Class getAction(String name) {
        Class ret = null;
        if (actions.containsKey(name)) {
            ret = actions.get(name);
        }
        return ret;
    }

    /**
     * Walks keys and values side by side, advancing the key iterator once per value so both point
     * at the same entry; this relies on ArrayMap iterating keys and values in the same index
     * order. Classes are compared by fully qualified name rather than by identity, and the first
     * matching key is returned.
     */
    public static String getActionName(Class action) {
        String name = action.getName();
        Iterator<String> itK = actions.keySet().iterator();
        for (Class c : actions.values()) {
            if (name.equals(c.getName())) {
                return itK.next();
            }
            // Keeps the key iterator in step with the value loop when this entry does not match.
            itK.next();
        }
        // An empty string, not null, marks a class that is not registered.
        return "";
    }

    public static Class getDrawable(String name) {
        Class ret = null;
        if (drawables.containsKey(name)) {
            ret = drawables.get(name);
        }
        return ret;
    }

    /**
     * Same parallel key/value walk as getActionName, over the drawable table; for Selector it
     * yields SelectorMaterial.
     */
    public static String getDrawableName(Class drawable) {
        String name = drawable.getName();
        Iterator<String> itK = drawables.keySet().iterator();
        for (Class c : drawables.values()) {

            if (name.equals(c.getName())) {
                return itK.next();
            }
            itK.next();
        }
        return "";
    }

    /**
     * Package-private guard that makes registerAll run once; clearing it would let a second pass
     * re-put the same entries.
     */
    static boolean initialized = false;

    /**
     * Fills both tables, which start empty, so lookups made before this call find nothing.
     */
    static void registerAll() {

        if (initialized) {
            return;
        }
        // Set before any registration, so every later call returns at once.
        initialized = true;

        registerDrawable(Pen.class);
        registerDrawable(FunPen.class);
        registerDrawable(Image.class);
        registerDrawable(EraseMaterial.class);
        registerDrawable(Eraser.class);
        // Registered under an explicit key instead of its simple name, so
        // getDrawable("SelectorMaterial") finds Selector and getDrawableName(Selector.class)
        // returns that key.
        drawables.put("SelectorMaterial", Selector.class);
        registerDrawable(ShapeMaterial.class);
        registerDrawable(Text.class);
        registerDrawable(ArrowLinePolygon.class);
        registerDrawable(BothArrowLinePolygon.class);
        registerDrawable(CirclePolygon.class);
        registerDrawable(ConePolygon.class);
        registerDrawable(CubePolygon.class);
        registerDrawable(CylinderPolygon.class);
        registerDrawable(DashLinePolygon.class);
        registerDrawable(EquTrianglePolygon.class);
        registerDrawable(FrustumPolygon.class);
        registerDrawable(HalfSpherePolygon.class);
        registerDrawable(LinePolygon.class);
        registerDrawable(PyramidPolygon.class);
        registerDrawable(RectanglePolygon.class);
        registerDrawable(RhombusPolygon.class);
        registerDrawable(RightTrianglePolygon.class);
        registerDrawable(SpherePolygon.class);
        registerDrawable(SquareFrustumPolygon.class);
        registerDrawable(TrapeziumPolygon.class);
        registerDrawable(TriangularPrismPolygon.class);
        registerDrawable(TriangularPyramidPolygon.class);
        registerDrawable(MultiText.class);
        registerDrawable(PentagramPolygon.class);
        registerDrawable(OfficeMaterial.class);
        registerDrawable(PdfMaterial.class);
        registerDrawable(WordMaterial.class);
        registerDrawable(PPTMaterial.class);
        registerDrawable(Polygon.class);
        registerDrawable(Material.class);


        registerAction(FunPenAction.class);
        registerAction(PenAction.class);
        registerAction(CleanAction.class);
        registerAction(DeleteAction.class);
        registerAction(EraseAction.class);
        registerAction(EraseMaterialAction.class);
        registerAction(InsertImageAction.class);
        registerAction(MoveAndZoomAction.class);
        registerAction(PasteAction.class);
        registerAction(PolygonAction.class);
        registerAction(RotateAction.class);
        registerAction(SelectAction.class);
        registerAction(InsertTextAction.class);
        registerAction(InsertOfficeAction.class);
        registerAction(MultiTextWidthAction.class);
        registerAction(RotateAction.class);
        registerAction(ConvertImageAction.class);

        // The base Action class is registered too, under the key Action.
        registerAction(Action.class);
    }

}
