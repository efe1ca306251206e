package com.zenrivio.xd1ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every ResourceIds constant that the code reads must name, at its number, the resource of its
 * kind and name, and an R name that ResourceIds also holds must carry the same number: a number
 * that res/values/public.xml fails to pin is given to another resource by aapt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    private static final String KINDS = "Styleable|StringRes|StyleRes|PluralsRes|RawRes|LayoutRes|IdRes"
            + "|DrawableRes|DimenRes|ColorRes|BoolRes|AnimRes";
    private static final Pattern CONSTANT = Pattern.compile("\\b(" + KINDS + ")\\s*\\.\\s*(\\w+)");
    private static final Pattern R_NAME = Pattern.compile(
            "(?<![\\w.])(?:com\\.zenrivio\\.(?:xd1ui|resources)\\.)?R\\s*\\.\\s*(\\w+)\\s*\\.\\s*(\\w+)");

    @Test
    public void everyConstantTheCodeReadsNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        TreeSet<String> constants = new TreeSet<>();
        TreeSet<String> rNames = new TreeSet<>();
        for (String source : sources()) {
            collect(CONSTANT, source, constants);
            collect(R_NAME, source, rNames);
        }
        TreeSet<String> wrong = new TreeSet<>();
        for (String constant : constants) {
            String[] kindAndName = constant.split(" ");
            Field field = field(ResourceIds.class.getName() + "$" + kindAndName[0], kindAndName[1]);
            if (field == null) {
                continue; // a local name such as a variable's member, not a ResourceIds constant
            }
            if (kindAndName[0].equals("Styleable")) {
                checkStyleable(res, kindAndName[1], wrong);
            } else {
                check(res, field.getInt(null), type(kindAndName[0]), kindAndName[1], wrong);
            }
        }
        for (String rName : rNames) {
            String[] typeAndName = rName.split(" ");
            Field rField = field(R.class.getName() + "$" + typeAndName[0], typeAndName[1]);
            Field pinned = field(ResourceIds.class.getName() + "$" + kind(typeAndName[0]), typeAndName[1]);
            if (rField != null && pinned != null && rField.getInt(null) != pinned.getInt(null)) {
                wrong.add("R." + typeAndName[0] + "." + typeAndName[1] + " is not at its ResourceIds number");
            }
        }
        assertTrue(constants.size() > 700);
        assertEquals("", String.join("\n", wrong));
    }

    /** An array's elements and an index's element must be the attrs named after the array. */
    private static void checkStyleable(Resources res, String name, TreeSet<String> wrong) throws Exception {
        for (Field array : ResourceIds.Styleable.class.getFields()) {
            if (!array.getType().equals(int[].class)
                    || !(name.equals(array.getName()) || name.startsWith(array.getName() + "_"))) {
                continue;
            }
            int[] ids = (int[]) array.get(null);
            for (Field index : ResourceIds.Styleable.class.getFields()) {
                String attr = index.getName().substring(Math.min(index.getName().length(),
                        array.getName().length() + 1));
                if (index.getType().equals(int.class) && index.getName().equals(array.getName() + "_" + attr)
                        && (name.equals(array.getName()) || name.equals(index.getName()))) {
                    check(res, ids[index.getInt(null)], "attr", attr, wrong);
                }
            }
        }
    }

    private static void check(Resources res, int id, String type, String name, TreeSet<String> wrong) {
        String found;
        try {
            found = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            found = "nothing";
        }
        if (!found.equals(type + "/" + name)) {
            wrong.add(String.format("0x%08x should be %s/%s but is %s", id, type, name, found));
        }
    }

    /** The fonts of StyleRes are raw files, opened with openRawResource. */
    private static String type(String kind) {
        return kind.equals("StyleRes") ? "raw" : kind.replace("Res", "").toLowerCase();
    }

    private static String kind(String rType) {
        return rType.equals("raw") ? "StyleRes"
                : Character.toUpperCase(rType.charAt(0)) + rType.substring(1) + "Res";
    }

    private static Field field(String className, String name) {
        try {
            return Class.forName(className).getField(name);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void collect(Pattern pattern, String source, TreeSet<String> into) {
        Matcher m = pattern.matcher(source);
        while (m.find()) {
            into.add(m.group(1) + " " + m.group(2));
        }
    }

    /** The main sources, without ResourceIds itself. */
    private static List<String> sources() throws IOException {
        List<String> sources = new ArrayList<>();
        for (String root : new String[] {"src/main/java", "stubs/java"}) {
            if (!Files.isDirectory(Paths.get(root))) {
                continue;
            }
            try (Stream<Path> files = Files.walk(Paths.get(root))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (file.toString().endsWith(".java") && !file.endsWith("xd1ui/ResourceIds.java")) {
                        sources.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return sources;
    }
}
