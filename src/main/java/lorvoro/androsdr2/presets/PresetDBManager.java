/*
 * Stores presets and categories in a SQLite database and moves them to and from an XML file.
 * Presets point to their category through a category id column, with -1 for the root category,
 * which has no row. Readers build Preset and Category objects from cursor rows; writers choose
 * between update and insert by first looking the id up. The XML import reuses those writers, so a
 * file id that matches a stored row updates it, while exportToFile writes every category, root
 * included, in the format importFromFile and isItSafeToImportFromFile accept.
 */
package lorvoro.androsdr2.presets;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lorvoro.androsdr2.R;
import lorvoro.sdr.javasdr.exceptions.SDRExceptionWarning;
import lorvoro.tools.ResourcedString;
import lorvoro.tools.ResourcedStringBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PresetDBManager extends SQLiteOpenHelper
{
	static final String TABLE_PRESETS = "Presets";
	static final String KEY_PRESETS_ID = "prid";
	static final String KEY_PRESETS_NAME = "name";
	static final String KEY_PRESETS_FREQ = "freq";
	static final String KEY_PRESETS_CENTF = "centf";
	static final String KEY_PRESETS_OFF = "off";
	static final String KEY_PRESETS_CATID = "catid";
	static final String KEY_PRESETS_ORDER = "porder";
	static final String KEY_PRESETS_DEMOD = "demod";
	static final String KEY_PRESETS_FILTER = "filt";
	
	static final String TABLE_CAT = "Categories";
	static final String KEY_CAT_ID = "cid";
	static final String KEY_CAT_NAME = "cname";
	/**
	 * Schema version handed to SQLiteOpenHelper, which compares it with the stored database to
	 * decide whether onCreate or onUpgrade runs.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "PresetManager";
	
	public PresetDBManager(Context c)
	{
		  super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Called by SQLiteOpenHelper when the database does not exist yet; AUTOINCREMENT keeps new ids
     * increasing, which getNewestCategory relies on to find the row just inserted.
     */
    public void onCreate(SQLiteDatabase db)
    {
    	 // The column order here fixes the positions parsePreset reads by index, id 0 through
    	 // filter 8; adding or reordering columns means changing those indexes.
    	 String CREATE_PRESET_TABLE = "CREATE TABLE "+ TABLE_PRESETS+"("+KEY_PRESETS_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+KEY_PRESETS_NAME+" TEXT,"+KEY_PRESETS_FREQ+" INTEGER,"+KEY_PRESETS_CENTF+" INTEGER,"+KEY_PRESETS_OFF+" INTEGER,"+KEY_PRESETS_CATID+" INTEGER,"+KEY_PRESETS_ORDER+" INTEGER,"+KEY_PRESETS_DEMOD+" INTEGER,"+KEY_PRESETS_FILTER+" INTEGER)";
    	 db.execSQL(CREATE_PRESET_TABLE);
    	 String CREATE_CAT_TABLE = "CREATE TABLE "+ TABLE_CAT+"("+KEY_CAT_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+KEY_CAT_NAME+" TEXT)";
    	 db.execSQL(CREATE_CAT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public static Collection<Category> getAllCategories(SQLiteDatabase db)
    {
        // The root category comes first because it has no row; stored categories follow sorted by
        // name.
        ArrayList<Category> c = new ArrayList<Category>();
        c.add(Category.getRoot());
        Cursor q = db.rawQuery("SELECT * FROM "+TABLE_CAT+ " ORDER BY "+KEY_CAT_NAME+" ASC", null);
        if (q.moveToFirst())
        {
            do {
                c.add(parseCategory(q));
            } while (q.moveToNext());
        }
        q.close();
        return c;
    }

    /**
     * Returns the preset with the largest order below p's in the same category, or null when p is
     * first; getPresetAbove mirrors this upward.
     */
    public static Preset getPresetBelow(Preset p, SQLiteDatabase db) {
        return getFirstPreset("SELECT * FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_CATID+" = "+p.cat.id+" AND "+KEY_PRESETS_ORDER+" < "+p.order+" ORDER BY "+KEY_PRESETS_ORDER+" DESC limit 1",p.cat, db);
    }

    public static Preset getPresetAbove(Preset p, SQLiteDatabase db) {
        return getFirstPreset("SELECT * FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_CATID+" = "+p.cat.id+" AND "+KEY_PRESETS_ORDER+" > "+p.order+" ORDER BY "+KEY_PRESETS_ORDER+" ASC limit 1",p.cat, db);
    }

	/**
	 * Returns the category with the highest id, which right after an insert is the one just added;
	 * an empty table yields the root.
	 */
	private static Category getNewestCategory(SQLiteDatabase db)
	{
    	Cursor q = db.rawQuery("SELECT * FROM "+TABLE_CAT+ " ORDER BY "+KEY_CAT_ID+" DESC limit 1", null);
    	Category newest = Category.getRoot();
    	if (q.moveToFirst())
        {
            do {
	               	newest = parseCategory(q);
            } while (q.moveToNext());
        }
    	q.close();
    	return newest;
	}
	
	/**
	 * Only the first row is read, so callers pass a query limited to one row; returns null when
	 * nothing matches.
	 */
	private static Preset getFirstPreset(String query, Category cat, SQLiteDatabase db)
	{
		Cursor q = db.rawQuery(query, null);
    	Preset p = null;
    	if (q.moveToFirst())
        {
	       p = parsePreset(q, cat);
       }
	    q.close();
	    return p;
	}
	
	/**
	 * Column 5, the stored category id, is not read; the category comes from the caller, who
	 * selected rows by that id. Values are read as strings and parsed, so a NULL numeric column
	 * throws NumberFormatException.
	 */
	private static Preset parsePreset(Cursor q, Category cat)
	{
		Preset p = new Preset();
        p.id = Integer.parseInt(q.getString(0));
        p.name = q.getString(1);
        p.freq = Long.parseLong(q.getString(2));
        p.centfreq = Long.parseLong(q.getString(3));
        p.offset = Long.parseLong(q.getString(4));
        p.cat = cat;
        p.order = Integer.parseInt(q.getString(6));
        p.setDemodId(Integer.parseInt(q.getString(7)));
        p.filter = Long.parseLong(q.getString(8));
        return p;
	}

    private static Category getCategoryById(int id, SQLiteDatabase db) {
        // -1 is the root, which has no row; any other id without a row gives null, which
        // isItSafeToImportFromFile treats as a category not in the database.
        if(id==-1)
            return Category.getRoot();
        Cursor q = db.rawQuery("SELECT * FROM "+TABLE_CAT+ " WHERE "+KEY_CAT_ID+" = "+id+"  ORDER BY "+KEY_CAT_ID+" DESC limit 1", null);
        Category cat = null;
        if (q.moveToFirst())
        {
            cat = parseCategory(q);
        }
        q.close();
        return cat;
    }
	
	private static Category parseCategory(Cursor q)
	{
		Category cat = new Category();
    	cat.id = Integer.parseInt(q.getString(0));
    	cat.name = q.getString(1);
    	return cat;
	}
	
	public static Collection<Preset> getAllPresets(Category cat, SQLiteDatabase db)
	{
		ArrayList<Preset> c = new ArrayList<Preset>();
        // Presets come back in id order, that is insertion order, not sorted by their order field.
        Cursor q = db.rawQuery("SELECT * FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_CATID+" = "+cat.id+" ORDER BY "+KEY_PRESETS_ID+" ASC", null);
        if (q.moveToFirst())
        {
	       do {
	    	   c.add(parsePreset(q,cat));
	       } while (q.moveToNext());
       }
       q.close();
       return c;
	}

    public static void addOrEditCategory(Category newcat, SQLiteDatabase db) {
        // The root has no row, so it is never written.
        if(newcat.isRoot())
            return;
        // sqlEscapeString quotes the name for the SQL text; numeric ids are concatenated directly.
        String name = DatabaseUtils.sqlEscapeString(newcat.name);
        Cursor q = db.rawQuery("SELECT * FROM "+TABLE_CAT+ " WHERE "+KEY_CAT_ID+" = "+newcat.id, null);
        if (q.moveToFirst())
        {
            db.execSQL("UPDATE "+TABLE_CAT+" SET "+KEY_CAT_NAME+"="+name+" WHERE "+KEY_CAT_ID+" = "+newcat.id);
        } else {
            // After the insert the generated id and stored name are copied into newcat, so a
            // category with id -999, or with a file id that has no row, holds its real id before
            // its presets are saved.
            db.execSQL("INSERT INTO "+TABLE_CAT+" ("+KEY_CAT_NAME+") VALUES ("+name+")");
            Category newc = getNewestCategory( db);
            newcat.id = newc.id;
            newcat.name = newc.name;
        }
        q.close();
    }

    public static void addOrEditPreset(Preset p, SQLiteDatabase db) {
        String name = DatabaseUtils.sqlEscapeString(p.name);
        // An id with no row in p's category leads to an insert under a new generated id, so a
        // preset of another category is never overwritten.
        Cursor q = db.rawQuery("SELECT * FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_ID+" = "+p.id+" AND "+KEY_PRESETS_CATID+" = ?", new String[]{String.valueOf(p.cat.id)});
        if (q.moveToFirst())
        {
            // The update rewrites category id and order with the caller's values; the lookup above
            // has already tied this id to p's category.
            db.execSQL("UPDATE "+TABLE_PRESETS+" SET "+KEY_PRESETS_NAME+"="+name+
                    ", "+KEY_PRESETS_FREQ+"="+p.freq+
                    ", "+KEY_PRESETS_CENTF+"="+p.centfreq+
                    ", "+KEY_PRESETS_OFF+"="+p.offset+
                    ", "+KEY_PRESETS_CATID+"="+p.cat.id+
                    ", "+KEY_PRESETS_ORDER+"="+p.order+
                    ", "+KEY_PRESETS_DEMOD+"="+p.dem.ordinal()+
                    ", "+KEY_PRESETS_FILTER+"="+p.filter
                    +" WHERE "+KEY_PRESETS_ID+" = "+p.id);
        } else {
            q.close();
            // New presets go to the end of their category. Example: orders 1, 2 and 5 give 6; in
            // an empty category MAX is NULL, parsing throws, the catch leaves order at 0 and the
            // preset gets order 1.
            q = db.rawQuery("SELECT MAX("+KEY_PRESETS_ORDER+") FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_CATID+" = "+p.cat.id, null);
            int order = 0;
            try {

                if(q.moveToFirst()) {
                    order = Integer.parseInt(q.getString(0));
                }
            } catch (Exception e) {
            }
            p.order = order+1;
            db.execSQL("INSERT INTO "+TABLE_PRESETS+" ("+KEY_PRESETS_NAME+","+KEY_PRESETS_FREQ+","+KEY_PRESETS_CENTF+","+KEY_PRESETS_OFF+","+KEY_PRESETS_CATID+","+KEY_PRESETS_ORDER+","+KEY_PRESETS_DEMOD+","+KEY_PRESETS_FILTER+") VALUES (" +
                    name+","+p.freq+","+p.centfreq+","+p.offset+","+p.cat.id+","+p.order+","+p.dem.ordinal()+","+p.filter+")");
        }
        q.close();
    }
	public static void deletePreset(Preset p, SQLiteDatabase db)
	{
		// Deletes by id alone; the category is not checked.
		db.execSQL("DELETE FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_ID+"="+p.id);
	}
	public static void deleteCategory(Category cat,  SQLiteDatabase db)
	{
        // Presets are removed first so none are left pointing at a deleted category; for the root
        // only its presets go, as no category row has id -1.
        db.execSQL("DELETE FROM "+TABLE_PRESETS+" WHERE "+KEY_PRESETS_CATID+"="+cat.id);
		db.execSQL("DELETE FROM "+TABLE_CAT+" WHERE "+KEY_CAT_ID+"="+cat.id);
	}

    private static final void addAttribute(Document doc, Element root, String tag, String content) {
        Attr attr = doc.createAttribute(tag);
        attr.setValue(content);
        root.setAttributeNode(attr);
    }
    /**
     * Numbers are written as decimal strings; the int overload widens to long first.
     */
    private static final void addAttribute(Document doc, Element root, String tag, long content) {
        addAttribute(doc, root, tag, String.valueOf(content));
    }
    private static final void addAttribute(Document doc, Element root, String tag, int content) {
        addAttribute(doc, root, tag, (long)content);
    }


    /**
     * Localized messages for import failures; CANNOT_PARSE_PRESET takes the preset name as a
     * format argument.
     */
    private static final ResourcedString FILE_CANNOT_BE_IMPORTED = ResourcedStringBuilder.buildFor(R.string.category_file_cannot_be_imported);
    private static final ResourcedString FILE_PARTIALLY_IMPORTED = ResourcedStringBuilder.buildFor(R.string.category_file_partially_imported);
    private static final ResourcedString CANNOT_PARSE_PRESET = ResourcedStringBuilder.buildFor(R.string.category_file_cannot_parse_preset);
    private static final ResourcedString FILE_CANNOT_BE_IMPORTED_OLD_VERSION = ResourcedStringBuilder.buildFor(R.string.category_file_cannot_be_imported_old_version);


    /**
     * These helpers give the import code one failure path: a false test or an unparsable number
     * becomes an SDRExceptionWarning whose text is rs formatted with args.
     */
    private static final void assertOrThrow(boolean test, ResourcedString rs, Object... args) throws Exception {
        if(!test)
            throw new SDRExceptionWarning(rs.getText(args));
    }
    private static final int parseIntOrThrow(String text, ResourcedString rs, Object... args) throws Exception {
        try {
            return Integer.parseInt(text);
        } catch(NumberFormatException e) {
            throw new SDRExceptionWarning(rs.getText(args));
        }
    }
    private static final long parseLongOrThrow(String text, ResourcedString rs, Object... args) throws Exception {
        try {
            return Long.parseLong(text);
        } catch(NumberFormatException e) {
            throw new SDRExceptionWarning(rs.getText(args));
        }
    }

    //checks whether the file can be imported and returns the existing presets it would overwrite
    //it throws an exception if it thinks it cant be imported
    public static Collection<Preset> isItSafeToImportFromFile(File file, SQLiteDatabase db) throws Exception {
        // Runs the same structural checks as importFromFile and collects stored presets whose ids
        // appear in the file under a category that already exists. Categories absent from the
        // database add nothing, since import inserts their presets as new rows.
        ArrayList<Preset> overwrittenPresets = new ArrayList<>();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        Document doc = dBuilder.parse(file);
        Element root = doc.getDocumentElement();
        if(root==null)
            throw new SDRExceptionWarning(FILE_CANNOT_BE_IMPORTED.getText());
        root.normalize();

        assertOrThrow("sdr_presets".equals(root.getNodeName()), FILE_CANNOT_BE_IMPORTED);
        // A missing or non-numeric version is reported as not importable, and any number other
        // than 1 as an old version.
        assertOrThrow(parseIntOrThrow(root.getAttribute("version"), FILE_CANNOT_BE_IMPORTED) == 1, FILE_CANNOT_BE_IMPORTED_OLD_VERSION);

        // getElementsByTagName searches all descendants, so category elements at any depth under
        // the root are found.
        NodeList categories = root.getElementsByTagName("category");
        assertOrThrow(categories.getLength()>0, FILE_CANNOT_BE_IMPORTED);

        for(int i = 0; i < categories.getLength(); i++) {
            Node cnode = categories.item(i);
            if(cnode.getNodeType() == Node.ELEMENT_NODE) {
                Element c = (Element)cnode;
                int catid = parseIntOrThrow(c.getAttribute("id"), FILE_CANNOT_BE_IMPORTED);
                Category cat = getCategoryById(catid, db);
                if(cat!=null) {
                    //this category is in our database
                    Collection<Preset> dbpresets = getAllPresets(cat, db);
                    addOrEditCategory(cat, db);
                    NodeList presets = c.getElementsByTagName("preset");
                    for (int j = 0; j < presets.getLength(); j++) {
                        Node pnode = presets.item(j);
                        if (pnode.getNodeType() == Node.ELEMENT_NODE) {
                            Element p = (Element) pnode;
                            int presid = parseIntOrThrow(p.getAttribute("id"), FILE_CANNOT_BE_IMPORTED);
                            for(Preset np: dbpresets) {
                                // Matching is by id within the same category, the same lookup
                                // addOrEditPreset uses to choose update over insert.
                                if(np.id==presid) {
                                    overwrittenPresets.add(np);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return overwrittenPresets;
    }
	
	public static void importFromFile(File file, SQLiteDatabase db) throws Exception
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder(); 
		 
		Document doc = dBuilder.parse(file); 
		Element root = doc.getDocumentElement(); 
		if(root==null) 
			throw new SDRExceptionWarning(FILE_CANNOT_BE_IMPORTED.getText());
		root.normalize();

        assertOrThrow("sdr_presets".equals(root.getNodeName()), FILE_CANNOT_BE_IMPORTED);
        // Unlike the dry run, an unparsable version here is reported with the old-version message.
        assertOrThrow(parseIntOrThrow(root.getAttribute("version"), FILE_CANNOT_BE_IMPORTED_OLD_VERSION) == 1, FILE_CANNOT_BE_IMPORTED_OLD_VERSION);

		NodeList categories = root.getElementsByTagName("category"); 
		assertOrThrow(categories.getLength()>0, FILE_CANNOT_BE_IMPORTED);

		for(int i = 0; i < categories.getLength(); i++)
		{
			Node cnode = categories.item(i); 
			if(cnode.getNodeType() == Node.ELEMENT_NODE) {
				Element c = (Element)cnode; 
				String catname = c.getAttribute("name");
				// A bad category id aborts with the partial-import message, because earlier
				// categories and presets are already written; this method opens no transaction.
				int catid = parseIntOrThrow(c.getAttribute("id"), FILE_PARTIALLY_IMPORTED);
				Category cat;
				// -1 maps to the root, which addOrEditCategory skips. Any other id renames an
				// existing row, or is replaced by the id of a newly inserted row, which the
				// presets below then carry.
				if(catid==-1) {
                    cat = Category.getRoot();
                } else {
                    cat = new Category(catname==null ? "Unknown" : catname);
                }
				cat.id = catid;
				addOrEditCategory(cat, db);

				NodeList presets = c.getElementsByTagName("preset"); 
				for(int j = 0; j < presets.getLength(); j++)
				{
					Node pnode = presets.item(j); 
					if(pnode.getNodeType() == Node.ELEMENT_NODE) {
						Element p = (Element)pnode; 
						String name = p.getAttribute("name");
						// Blank names get a placeholder, so every stored preset has a name and
						// error messages have one to show.
						if(name==null || name.trim().isEmpty())
							name = "Unknown station";
                        // Any missing or non-numeric attribute aborts the import with the preset
                        // name in the message; presets already saved stay written.
                        Preset np = new Preset(parseLongOrThrow(p.getAttribute("freq"), CANNOT_PARSE_PRESET, name),
											 parseLongOrThrow(p.getAttribute("centfreq"), CANNOT_PARSE_PRESET, name),
											 parseLongOrThrow(p.getAttribute("offset"), CANNOT_PARSE_PRESET, name),
											 cat,
											 parseIntOrThrow(p.getAttribute("dem"), CANNOT_PARSE_PRESET, name),
											 parseLongOrThrow(p.getAttribute("filter"), CANNOT_PARSE_PRESET, name)
							);
						np.name = name;
						// A file id that matches a stored preset of this category updates that row,
						// with the file's order. Otherwise the preset is inserted and appended to
						// the end of its category.
						np.id = parseIntOrThrow(p.getAttribute("id"), CANNOT_PARSE_PRESET, name);
						np.order = parseIntOrThrow(p.getAttribute("order"), CANNOT_PARSE_PRESET, name);
						addOrEditPreset(np,db);
					}
				}
			}
		}
	}
	
	public static void exportToFile(File file, SQLiteDatabase db) throws Exception
	{
		Collection<Category> categories = getAllCategories(db);
		
		DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder(); 

		 // root elements 
		Document doc = dBuilder.newDocument(); 
		Element rootElement = doc.createElement("sdr_presets"); 
		doc.appendChild(rootElement);
        // Version 1 is the only one the import methods accept.
        addAttribute(doc, rootElement, "version", 1);

		for(Category cat: categories)
		{
		 	Element category = doc.createElement("category");
            // The root is written with id -1 and no name, which importFromFile maps back to the
            // root; other categories keep their id, so importing into a database that still has
            // those ids updates them.
            addAttribute(doc, category, "id", cat.id);
			if(!cat.isRoot())
				addAttribute(doc, category, "name", cat.name);
			for(Preset p: getAllPresets(cat,db))
			{
				Element pr = doc.createElement("preset"); 
                addAttribute(doc, pr, "id", p.id);
				addAttribute(doc, pr, "name", p.name);
                addAttribute(doc, pr, "freq", p.freq);
                addAttribute(doc, pr, "centfreq", p.centfreq);
                addAttribute(doc, pr, "offset", p.offset);
                addAttribute(doc, pr, "order", p.order);
                addAttribute(doc, pr, "filter", p.filter);
                // The demodulator is stored as its enum ordinal, which setDemodId maps back,
                // falling back to the first modulation when out of range.
                addAttribute(doc, pr, "dem", p.dem.ordinal());
				category.appendChild(pr);
			}
			rootElement.appendChild(category);
		}
		
		TransformerFactory tFactory = TransformerFactory.newInstance(); 
		Transformer transformer = tFactory.newTransformer(); 
		// A Transformer with no stylesheet serializes the DOM tree to the file as XML.
		transformer.transform(new DOMSource(doc), new StreamResult(file)); 
	}
}
