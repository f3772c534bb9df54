/*
 * Reads a cardiac data exchange XML file, which may be gzip-compressed, and merges the single
 * hospital it describes into the database under that hospital's code. The work runs in two passes
 * over one dom4j tree. The examine methods compare the hospital details, staff and patient
 * elements with stored rows and write a mark attribute (insert, update, current or invalid) onto
 * each element. The import methods then select elements by that mark with XPath and issue the SQL.
 * Column mappings come from compact description strings parsed into NodeTableDescriptor lists,
 * which SqlFromXmlBuilder turns into set clauses. The hospital code, connection, log text and
 * primary-operation fields are instance state shared across these calls.
 */
package pl.jaldano.ecdbc.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcProperties;

/**
 * Constructing an instance runs the whole import from the command-line arguments, so there is no
 * separate start call.
 */
public class SilentImporter {

	/**
	 * Value kinds a description entry can carry; they decide how tag text is parsed when setting
	 * and how it is compared with stored columns.
	 */
	static enum FieldType {STRING, INT, BOOLEAN, DATE, FLOAT};

	/**
	 * One parsed description entry: the XML child tag to read, the column it fills and the value
	 * kind.
	 */
	private static class NodeTableDescriptor {
	  public String field;
	  public String tag;
	  public FieldType type;
	}

	/**
	 * SqlBuilder for one table whose values come from child tags of the given node; a tag that is
	 * missing or empty adds no column at all.
	 */
	private static class SqlFromXmlBuilder extends SqlBuilder {
		Node node;

		public SqlFromXmlBuilder(String table_, Node node_) {
			super(table_);
			node = node_;
		}

		/**
		 * Adds a set for every descriptor whose tag has a value. DATE is passed as the raw tag
		 * text, so the date string from the file goes to the database unchanged. BOOLEAN goes
		 * through the yes/no mapping.
		 */
		void addSets(Vector<NodeTableDescriptor> desc) {
			Iterator<NodeTableDescriptor> iter = desc.iterator();
			while (iter.hasNext()) {
				NodeTableDescriptor ntd = iter.next();
				switch (ntd.type) {
					case STRING: addSetTextTag(ntd.field, ntd.tag); break;
					case INT: addSetIntTag(ntd.field, ntd.tag); break;
					case FLOAT: addSetFloatTag(ntd.field, ntd.tag); break;
					case BOOLEAN: addSetYesNoTag(ntd.field, ntd.tag); break;
					case DATE: addSetTextTag(ntd.field, ntd.tag); break;
					default: throw new IllegalArgumentException("unknown type: "+ntd.type);
				}
			}
		}

		/**
		 * Variant for an existing row: each add call compares the tag with the column of the same
		 * name in rs and adds a set only when they differ. Only STRING, INT and BOOLEAN are
		 * handled here; a FLOAT or DATE descriptor throws IllegalArgumentException.
		 */
		void addSets(ResultSet rs, Vector<NodeTableDescriptor> desc) throws SQLException {
			Iterator<NodeTableDescriptor> iter = desc.iterator();
			while (iter.hasNext()) {
				NodeTableDescriptor ntd = iter.next();
				switch (ntd.type) {
					case STRING: addSetTextTag(ntd.field, ntd.tag, rs); break;
					case INT: addSetIntTag(ntd.field, ntd.tag, rs); break;
					case BOOLEAN: addSetYesNoTag(ntd.field, ntd.tag, rs); break;
					default: throw new IllegalArgumentException("unknown type: "+ntd.type);
				}
			}
		}

		// empty tag values are treated as missing
		String tagValue(String tag) {
			// valueOf evaluates tag as an XPath relative to node and returns its string value.
			String value = node.valueOf(tag);
			if ((value != null) && (value.length() > 0)) return value;
			return null;
		}

		public void addSetTextTag(String field, String tag) {
			String value = tagValue(tag);
			if (value != null) addSet(field, value);
		}

		public boolean addSetIntTag(String field, String tag, ResultSet rs) throws SQLException {
			// Returns false and adds nothing when the tag is missing or equals the stored text.
			// Otherwise the text must parse as an int, or NumberFormatException propagates to the
			// caller.
			String newValue = valueForUpdate(field, tag, rs);
			if (newValue == null) return false;
			addSet(field, Integer.parseInt(newValue));
			return true;
		}

		public boolean addSetTextTag(String field, String tag, ResultSet rs) throws SQLException {
			String newValue = valueForUpdate(field, tag, rs);
			if (newValue == null) return false;
			addSet(field, newValue);
			return true;
		}

		public void addSetIntTag(String field, String tag) {
			String value = tagValue(tag);
			// Text such as "12" becomes the int 12; non-numeric text throws NumberFormatException
			// out of addSets.
			if (value != null) addSet(field, Integer.parseInt(value));
		}

		public void addSetFloatTag(String field, String tag) {
			String value = tagValue(tag);
			// Text such as "3.5" becomes the float 3.5; non-numeric text throws
			// NumberFormatException out of addSets.
			if (value != null) addSet(field, Float.parseFloat(value));
		}

		public void addSetYesNoTag(String field, String tag) {
			String value = tagValue(tag);
			// Only the exact, case-sensitive words yes and no are recognised; any other text,
			// including a missing tag, adds no set.
			if ("yes".equals(value)) {
				addSetNoCheck(field, "'t'");
			} else if ("no".equals(value)) {
				addSetNoCheck(field, "'f'");
			}
		}

		public boolean addSetYesNoTag(String field, String tag, ResultSet rs) throws SQLException {
			String newValue = tagValue(tag);
			// Compares the stored column text with t and f. For example, yes against a stored f
			// adds t and returns true, while yes against a stored t adds nothing and returns
			// false.
			String dbValue = rs.getString(field);
			if (("yes".equals(newValue)) && (!"t".equals(dbValue))) {
				addSetNoCheck(field, "t");
				return true;
			}
			if (("no".equals(newValue)) && (!"f".equals(dbValue))) {
				addSetNoCheck(field, "f");
				return true;
			}
			return false;
		}

		// returns the tag value only if it differs from the database value
		String valueForUpdate(String field, String tag, ResultSet rs) throws SQLException {
			String newValue = tagValue(tag);
			if (newValue == null) return null;
			String dbValue = rs.getString(field);
			// Example: tag text "7" and stored "7" give null, so no set is added. A stored null
			// never equals non-empty tag text, so in that case the tag value is returned.
			if (newValue.equals(dbValue)) return null;
			return newValue;
		}
	}

  /**
   * Any exception from the import is printed here, and main then returns normally.
   */
  public static void main(String[] args) {
  	try {
  		new SilentImporter(args);
  	} catch (Exception ex) {
  		ex.printStackTrace();
  	}
  }

	public SilentImporter(String[] args) throws SQLException, FileNotFoundException, IOException, DocumentException {
		// The path of the export file is the one required argument; without it, usage is printed
		// and the JVM exits with status 1.
		if (args.length < 1) {
			System.out.println("Usage: importer < file>");
			System.exit(1);
		}

		String propertiesDirectoryName = ".EactsCongenitalDatabase";
		String propertiesFileName = "ecdbc.properties";

		// Settings live in a fixed directory under the user's home. The directory is created if
		// absent, and an empty properties file is created inside it, so setPropertiesFile is
		// handed a file that exists.
		File propertiesDirectory = new File(System.getProperty("user.home")+"/"+propertiesDirectoryName);
		if(!propertiesDirectory.exists()) {
			propertiesDirectory.mkdir();
		}
		
		File propertiesFile = new File(System.getProperty("user.home")+"/"+propertiesDirectoryName+"/"+propertiesFileName);
		if(!propertiesFile.exists()) {
			propertiesFile.createNewFile();
		}

		EcdbcProperties.setPropertiesFile(propertiesFile);
		
    File file = new File(args[0]);
    // Compression is chosen only by the case-sensitive .gz file-name suffix, not by the file
    // content.
    boolean compressed = file.getName().endsWith(".gz");
  	doImport(file, compressed);
	  System.out.println(log);
	}
  /**
   * Parses the whole file into memory, checks the hospital code, then opens the connection and
   * runs examine before import. Import relies on the mark attributes that examine leaves on the
   * tree, so the two cannot be swapped. The connection is closed in finally even when either pass
   * throws.
   */
  public void doImport(File file, boolean compressed) throws SQLException, FileNotFoundException, IOException, DocumentException {
  	SAXReader reader = new SAXReader();
	  InputStream is = new FileInputStream(file);
	  Document document;
	  try {
  	// The gzip wrapper replaces is only after its constructor succeeds, so the close in finally
  	// reaches either the wrapper or the bare file stream.
  	if (compressed) {
  		is = new GZIPInputStream(is);
  	}
	  document = reader.read(is);
	  } finally {
	  is.close();
	  }
  	Element hospital = (Element) getHospitalNode(document);
  	// The code attribute is stored in a field that every later statement binds. A missing or empty
  	// code ends the JVM with status 1 before any connection is opened.
  	hospital_code = hospital.attributeValue("code");
  	if ((hospital_code == null) || (hospital_code.length() == 0)) {
      System.err.println("Missing hospital code");
      System.exit(1);
  	}
    System.out.println("Importing hospital: "+ hospital_code);
    // Assigned straight to the field, so getConnection and every import method reuse this
    // connection until it is closed below.
    connection = EcdbcDataSource.getInstance().getConnection();
    try {
      examineHospital(hospital);
      importHospital(hospital);
    } finally {
      connection.close();
    }
  }

  Node getHospitalNode(Document document) {
  	// selectSingleNode yields only the first matching Hospital element, so any further hospitals
  	// in the file are ignored.
  	return document.selectSingleNode("/CardiacDataExchange/Hospitals/Hospital");
  }

  /**
   * This pass only reads the database and writes mark attributes into the tree; no rows are
   * changed here.
   */
  void examineHospital(Node hospital) throws SQLException {
  	examineHospitalDetails(hospital);
  	examineStaff(hospital);
  	examinePatients(hospital);
  }
  
  void importHospital(Node hospital) throws SQLException {
    // Resets the log so each import starts with empty text. Details run first, so the hospital row
    // is written before the staff and patient rows that carry its code.
    log = "";
  	importHospitalDetails(hospital);
    importStaff(hospital);
  	importPatients(hospital);
  	System.out.println(log);
  }
  
  /**
   * Checked exception types that carry either a message or a wrapped cause.
   */
  class FatalException extends Exception {
  	public FatalException(String msg) { super(msg); }
  	public FatalException(Throwable e) { super(e); }
  }

  class NonFatalException extends Exception {
  	public NonFatalException(String msg) { super(msg); }
  	public NonFatalException(Throwable e) { super(e); }
  }

  /**
   * Set once by doImport and bound as the hospital_code value of every statement in the import.
   */
  String hospital_code;
	/**
	 * Accumulates failure lines from appendLog and is reset to empty by importHospital.
	 */
	private String log;
	/**
	 * Shared by all methods. doImport opens and closes it, and getConnection opens one lazily only
	 * while this is null.
	 */
	protected Connection connection;

	/**
	 * Returns the int in the first column of the first row, as a count query gives, or 0 when the
	 * query returns no rows.
	 */
	int rowsNumber(String sql, Statement statement) throws SQLException {
		ResultSet rs = statement.executeQuery(sql);
		if (! rs.next()) { return 0; }
		return rs.getInt(1);
	}

	/**
	 * Collects the first column of every row in result order; an empty result gives an empty
	 * vector.
	 */
	Vector<String> getRsStrings(String query, Statement statement) throws SQLException {
		Vector<String> results = new Vector<String>();
		ResultSet rs = statement.executeQuery(query);
		while (rs.next()) {
			results.add(rs.getString(1));
		}
		return results;
	}


	/**
	 * Opens a connection through the data source on first use and returns that same connection on
	 * later calls.
	 */
	Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = EcdbcDataSource.getInstance().getConnection();
		}
		return connection;
	}
	
	/**
	 * Each call creates a new statement on the shared connection, and the caller must close it,
	 * usually through releaseStatement.
	 */
	Statement getStatement() throws SQLException {
		return getConnection().createStatement();
	}
	
	/**
	 * True only when the data source reports the derby engine. In that case inserts read back the
	 * key generated by the database; otherwise the code takes the next value from a named sequence
	 * before inserting.
	 */
	boolean connectionSupportsGeneratedKeys() {
    return EcdbcDataSource.getInstance().getEngine().equals("derby");
	}

	void releaseStatement(Statement statement) throws SQLException {
		statement.close();
	}

	void closeConnection() throws SQLException {
	  if (connection != null) {
	  	connection.close();
	  }
	}
	
  /**
   * Entries are separated by semicolons, and each holds an XML tag, a column name and a type in
   * that order. For example, "City city STRING" reads the City child into the city column as text.
   */
  static String hospitalDetailsDescriptionString =
      "Name name STRING;Country country_name STRING;Address1 address_1 STRING;Address2 address_2 STRING;" +
      "ZipCode zip_code STRING;City city STRING;Phone phone STRING;Fax fax STRING;";
  /**
   * Parsed once at class initialisation, which works because parseDescription is static.
   */
  static Vector<NodeTableDescriptor> hospitalDetailsDescription = parseDescription(hospitalDetailsDescriptionString);

	/**
	 * First marks the HospitalDetails element insert. Only when a hospital row with this code
	 * exists is the mark overwritten with update or current, depending on whether any described
	 * field differs. A missing HospitalDetails element gets no mark, so importHospitalDetails then
	 * does nothing.
	 */
	void examineHospitalDetails(Node hospital) throws SQLException {
		Node details_node = hospital.selectSingleNode("HospitalDetails");
		if (! (details_node instanceof Element)) {
		  return;
		}
		Element details = (Element) details_node;
		details.addAttribute(markTag, markInsert);
		String query = "select * from hospital where hospital_code = ?";
		PreparedStatement statement = getConnection().prepareStatement(query);
		try {
			statement.setString(1, hospital_code);
			ResultSet rs = statement.executeQuery();
			if (! rs.next()) {
				return;
			}
			if (needsUpdate(rs, details, hospitalDetailsDescription)) {
				details.addAttribute(markTag, markUpdate);
			} else {
				details.addAttribute(markTag, markCurrent);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Records failures only: a true success returns at once, so every entry that reaches the log
	 * starts with Failed: and ends with a newline.
	 */
	void appendLog(boolean success, String msg) {
		if (success) return;
		log += success ? "Success: " : "Failed: ";
		log += msg + "\n";
	}

  /**
   * Inserts when the details are marked insert, updates when they are marked update, and returns
   * for current or unmarked details. An insert adds the hospital code as a column, while an update
   * uses it in the where clause instead.
   */
  void importHospitalDetails(Node hospital) throws SQLException {
		boolean insert = false;
		if (hasMarkedNode(hospital, "HospitalDetails", markInsert)) {
			insert = true;
		} else {
			if (! hasMarkedNode(hospital, "HospitalDetails", markUpdate)) {
					return;
				}
		}
  	Node details = hospital.selectSingleNode("HospitalDetails");
		SqlFromXmlBuilder sql = new SqlFromXmlBuilder("hospital", details);
		sql.addSets(hospitalDetailsDescription);
		Statement statement = getStatement();
		try {
			if (insert) {
				sql.addSet("hospital_code", hospital_code);
				// A unique-constraint clash makes executeInsert return false, which is logged
				// rather than thrown.
				boolean success = executeInsert(sql.getInsert(), statement);
				appendLog(success, "add hospital details");
			} else {
				sql.addWhere("hospital_code", hospital_code);
				boolean success = executeUpdate(sql.getUpdate(), statement);
				appendLog(success, "update hospital details");
			}
		} finally {
			releaseStatement(statement);
		}
  }

  /**
   * Decides whether one described field differs from the row. An empty or missing tag never
   * triggers an update, so a blank tag in the file cannot clear a stored value.
   */
  boolean needsUpdate(ResultSet rs, String field, FieldType type, Node node, String tag) throws SQLException {
 		String newValue = node.valueOf(tag);
 		if ((newValue == null) || (newValue.length() == 0)) { return false; }
 		switch (type) {
 		  case STRING:
 		  // INT is compared as text too, so a stored "7" and a tag "07" count as different.
 		  case INT: {
 		  	String dbValue = rs.getString(field);
 		  	return ! newValue.equals(dbValue);
 		  }

      case BOOLEAN: {
       	String dbValue = rs.getString(field);
 		  	// Same rule as the yes/no setter: yes counts as current only with a stored t, and no
 		  	// only with a stored f. Any other tag text counts as unchanged.
 		  	return (("yes".equals(newValue)) && (!"t".equals(dbValue))) ||
 		         (("no".equals(newValue)) && (!"f".equals(dbValue)));
      }

 		  case DATE: {
 		  	Date date = rs.getDate(field);
 		  	// A stored null date always needs an update. Otherwise java.sql.Date.toString gives
 		  	// yyyy-mm-dd, so only a tag in that exact form can match an equal stored date, and any
 		  	// other format always counts as changed.
 		  	if (date == null) return true;
 		  	return ! newValue.equals(date.toString());
 		  }

 		  default: throw new IllegalArgumentException("unknown type: "+type);
 		}
  }

  /**
   * Splits entries on semicolons and the words of each entry on whitespace. String.split drops
   * trailing empty strings, so a closing semicolon adds no entry. The type is matched
   * case-insensitively, and an unknown type throws IllegalArgumentException.
   */
  static Vector<NodeTableDescriptor> parseDescription(String desc) {
    Vector<NodeTableDescriptor> v = new Vector<NodeTableDescriptor>();
    String[] lines = desc.split(";");
    for (int i=0; i<lines.length; i++) {
      // Leading whitespace would make the first word empty and shift tag, column and type, so each
      // entry must start directly after its semicolon.
      String[] fields = lines[i].split("\\s+");
      NodeTableDescriptor item = new NodeTableDescriptor();
      item.tag = fields[0];
      item.field = fields[1];
      String type = fields[2].toUpperCase();
      if ("STRING".equals(type)) {
        item.type = FieldType.STRING;
      } else if ("INT".equals(type)) {
        item.type = FieldType.INT;
      } else if ("FLOAT".equals(type)) {
        item.type = FieldType.FLOAT;
      } else if ("BOOLEAN".equals(type)) {
        item.type = FieldType.BOOLEAN;
      } else if ("DATE".equals(type)) {
        item.type = FieldType.DATE;
      } else throw new IllegalArgumentException("unknown type: "+type);
      v.add(item);
    }
    return v;
  }

  /**
   * Stops at the first described field that differs, so the result is true when any single field
   * needs an update.
   */
  boolean needsUpdate(ResultSet rs, Node node, Vector<NodeTableDescriptor> desc) throws SQLException {
  	Iterator<NodeTableDescriptor> iter = desc.iterator();
  	while (iter.hasNext()) {
  		NodeTableDescriptor ntd = iter.next();
  	  if (needsUpdate(rs, ntd.field, ntd.type, node, ntd.tag)) return true;
  	}
  	return false;
  }

  /**
   * Success means exactly one row changed. Zero rows, for instance when nothing matches the where
   * clause, gives false.
   */
  boolean executeUpdate(String sql, Statement statement) throws SQLException {
  	return statement.executeUpdate(sql) == 1;
  }

  /**
   * Returns false instead of throwing when the database reports SQLState 23505, so a duplicate row
   * only reaches the log; every other error propagates.
   */
  boolean executeInsert(PreparedStatement statement) throws SQLException {
		try {
			return statement.executeUpdate() == 1;
		} catch (SQLException e) {
			// 23505: Unique Constraint Violation
			if ("23505".equals(e.getSQLState())) { return false; }
			throw e;
		}
  }

	/**
	 * Same duplicate handling as the prepared variant, for a statement given as SQL text.
	 */
	boolean executeInsert(String sql, Statement statement) throws SQLException {
		try {
			return statement.executeUpdate(sql) == 1;
		} catch (SQLException e) {
			// 23505: Unique Constraint Violation
			if ("23505".equals(e.getSQLState())) { return false; }
			throw e;
		}
	}

	/**
	 * Returns the first generated key as text, or null when the driver returns no key or the row
	 * is a duplicate.
	 */
	String executeInsertWithGenerate(String sql, Statement statement) throws SQLException {
		try {
			statement.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			ResultSet rs = statement.getGeneratedKeys();
			if (! rs.next()) return null;
			return rs.getString(1);
		} catch (SQLException e) {
			// 23505: Unique Constraint Violation
			if ("23505".equals(e.getSQLState())) return null;
			throw e;
		}
	}

	enum ImportStatus {INSERTED, UPDATED, CURRENT, INVALID_INPUT, UPDATE_FAILED, INSERT_FAILED}

  static String staffMemberDescriptionString =
	    "FirstName first_name STRING;LastName last_name STRING;Role staff_role_name STRING";
  static Vector<NodeTableDescriptor> staffMemberDescription = parseDescription(staffMemberDescriptionString);

	/**
	 * Start time for the step being timed; operation_end prints the milliseconds elapsed since the
	 * last operation_begin. Being one shared field, timed steps cannot overlap.
	 */
	long millis;

	void operation_begin() {
		millis = System.currentTimeMillis();
	}

	void operation_end(String msg) {
		System.out.println(msg+" ("+(System.currentTimeMillis()-millis)+")");
	}

	/**
	 * Inserts members marked insert, with their staff code and the hospital code, then updates
	 * members marked update, matched on both codes. Members marked current or invalid are skipped.
	 * One statement serves both loops and is released in finally.
	 */
	void importStaff(Node hospital) throws SQLException {
		Statement statement;
		statement = getStatement();
		try {
			List list = selectMarkedNodes(hospital, "Staff/Member", markInsert);
			boolean success;
			for(int i = 0; i < list.size(); i++) {
			  Element member = (Element) list.get(i);
				SqlFromXmlBuilder sql = new SqlFromXmlBuilder("staff", member);
				sql.addSets(staffMemberDescription);
				String staff_code = member.attributeValue("staff_code");

				sql.addSet("staff_code", staff_code);
				sql.addSet("hospital_code", hospital_code);
				success = executeInsert(sql.getInsert(), statement);
				appendLog(success, "add staff member "+staff_code);
			}
			list = selectMarkedNodes(hospital, "Staff/Member", markUpdate);
			for(int i = 0; i < list.size(); i++) {
			  Element member = (Element) list.get(i);
				SqlFromXmlBuilder sql = new SqlFromXmlBuilder("staff", member);
				sql.addSets(staffMemberDescription);
				String staff_code = member.attributeValue("staff_code");
				sql.addWhere("staff_code", staff_code);
				sql.addWhere("hospital_code", hospital_code);

				success = executeUpdate(sql.getUpdate(), statement);
				appendLog(success, "update staff member "+staff_code);
			}
		} finally {
			releaseStatement(statement);
		}
  }

  /**
   * A member without staff_code becomes invalid. A code seen before makes both the earlier and the
   * current member invalid as duplicated. Any other member becomes insert and is indexed by its
   * code, so for codes A, B, A both A members end invalid and B ends insert. Rows already stored
   * for this hospital then turn matching insert marks into update or current.
   */
  void examineStaff(Node hospital) throws SQLException {
  	Node staff_node = hospital.selectSingleNode("Staff");
  	if (! (staff_node instanceof Element)) {
  		return;
  	}
  	Element staff = (Element) staff_node;
  	HashMap<String,Element> index = new HashMap<String,Element>();
  	Iterator i = staff.elementIterator("Member");
  	while (i.hasNext()) {
  		Element member = (Element) i.next();
  		String staff_code = member.attributeValue("staff_code");
    	if ((staff_code == null) || (staff_code.length() == 0)) {
    		member.addAttribute(markTag, markInvalid);
    		member.addAttribute(markCauseTag, "missing staff_code");
    		continue;
    	}
    	if ( index.containsKey(staff_code) ) {
    		Element duplicate = index.get(staff_code);
    		duplicate.addAttribute(markTag, markInvalid);
    		duplicate.addAttribute(markCauseTag, "duplicated");
    		member.addAttribute(markTag, markInvalid);
    		member.addAttribute(markCauseTag, "duplicated");
    		continue;
    	}
   		member.addAttribute(markTag, markInsert);
    	// Only the first member with a code is indexed. A later duplicate re-marks this same
    	// element, so a code that occurs three times leaves all three members invalid.
    	index.put(staff_code, member);
  	}
  	String query = "select * from staff where hospital_code = ?";
  	PreparedStatement statement = getConnection().prepareStatement(query);
  	try {
  	statement.setString(1, hospital_code);
  	ResultSet rs = statement.executeQuery();
  	while (rs.next()) {
  		String staff_code = rs.getString("staff_code");
  		if (index.containsKey(staff_code)) {
  			Element member = index.get(staff_code);
  			// Members invalidated as duplicates stay in the index, and this check keeps them
  			// invalid even when a stored row matches.
  			if (markInsert.equals(member.attributeValue(markTag))) {
        	if (needsUpdate(rs, member, staffMemberDescription)) {
        		member.addAttribute(markTag, markUpdate);
        	} else {
        		member.addAttribute(markTag, markCurrent);
        	}
  			}
  		}
  	}
  	} finally {
  		statement.close();
  	}
  }

  /**
   * Patient tag-to-column map, used both to compare with stored rows and to build insert and
   * update sets. DateOfBirth and DateOfDeath compare as dates, GestationalAge as int text, and
   * AntenatalDiagnosis as yes/no.
   */
  static String patientDetailsDescriptionString =
	    "FirstName first_name STRING;LastName last_name STRING;Role staff_role_name STRING;" +
	    "LocalID patient_local_id STRING;FormerPatientID former_patient_id STRING;Gender gender_name STRING;" +
	    "DateOfBirth date_of_birth DATE;DateOfDeath date_of_death DATE;" +
	    "GestationalAge gestational_age INT;AntenatalDiagnosis antenatal_diagnosis BOOLEAN;" +
	    "PrimaryProcedure pri_procedure_code STRING;";
  static Vector<NodeTableDescriptor> patientDetailsDescription = parseDescription(patientDetailsDescriptionString);

  /**
   * Builds the fallback identity key by joining last name, first name, gender and birth date with
   * underscores; for example L, F, G and D give L_F_G_D. If any part is null or empty, the key is
   * null.
   */
  protected String getPatientDesc(String last_name, String first_name, String gender_name, String date_of_birth) {
  	String desc = null;
  	if ((last_name != null) && last_name.length() > 0 &&
  		  (first_name != null) && first_name.length() > 0 &&
  	    (gender_name != null) && gender_name.length() > 0 &&
  	    (date_of_birth != null) && date_of_birth.length() > 0) {
  		desc = last_name + "_" + first_name + "_" + gender_name + "_" + date_of_birth;
  	}
  	return desc;
  }

  protected String getPatientDesc(Element patientDetails) {
  	return getPatientDesc(patientDetails.valueOf("LastName"),
  			patientDetails.valueOf("FirstName"),
  			patientDetails.valueOf("Gender"),
  			patientDetails.valueOf("DateOfBirth"));
  }

  /**
   * Stored rows supply the birth date through Date.toString, so a file key matches only when
   * DateOfBirth is written as yyyy-mm-dd. A row without a birth date has no key.
   */
  protected String getPatientDesc(ResultSet rs) throws SQLException {
  	Date date_of_birth = rs.getDate("date_of_birth");
  	if (date_of_birth == null) return null;
  	return getPatientDesc(rs.getString("last_name"),
  			rs.getString("first_name"),
  			rs.getString("gender_name"),
  			date_of_birth.toString());
  }

  /**
   * An empty LocalID counts as absent, so the patient must then be identified by the descriptive
   * key.
   */
  protected String getPatientLocalId(Element patientDetails) {
  	String local_id = patientDetails.valueOf("LocalID");
  	if (local_id != null && local_id.length() > 0) {
  		return local_id;
  	}
  	return null;
  }

  /**
   * Names of the attributes that the examine pass writes onto elements and selectMarkedNodes reads
   * back; the mark values below are their possible contents.
   */
  protected static String markTag = "mark";
  protected static String markCauseTag = "markCause";

  protected static String markInsert = "insert";
  protected static String markUpdate = "update";
  protected static String markCurrent = "current";
  protected static String markInvalid = "invalid";
  protected static String idTag = "mark_id";

  List selectMarkedNodes(Node node, String path, String mark) {
  	return node.selectNodes(path + "[@"+markTag+"='"+mark+"']");
  }

  boolean hasMarkedNode(Node node, String path, String mark) {
  	return countMarkedNodes(node, path, mark) > 0;
  }

  int countMarkedNodes(Node node, String path, String mark) {
  	return selectMarkedNodes(node, path, mark).size();
  }

  /**
   * A Patient becomes invalid when it has no PatientDetails, or when it has neither a local ID nor
   * a complete name, gender and birth-date key. A local ID or key already seen invalidates both
   * patients. Otherwise the patient is marked insert and indexed under every key it has. Stored
   * patients of this hospital are then matched, and each matched insert element gets the stored
   * patient_no attribute and an update or current mark.
   */
  void examinePatients(Node hospital) throws SQLException {
  	Node patients_node = hospital.selectSingleNode("Patients");
  	if (!(patients_node instanceof Element)) {
  		return;
  	}
  	Element patients = (Element) patients_node;
    operation_begin();
  	//Two hashtables for fast duplicate lookup. At least one has to be filled.
  	HashMap<String,Element> index_local_id = new HashMap<String,Element>();
  	HashMap<String,Element> index_desc = new HashMap<String,Element>();
  	Iterator i = patients.elementIterator("Patient");
  	while (i.hasNext()) {
  		Element patient = (Element) i.next();
  		Element details = patient.element("PatientDetails");
  		if (details == null) {
  		  patient.addAttribute(markTag, markInvalid);
  		  patient.addAttribute(markCauseTag, "can't be identified - no details");
  		  continue;
  		}

  	  String local_id = getPatientLocalId(details);
  	  String desc = getPatientDesc(details);
  	  if ((local_id == null) && (desc == null)) {
  		  patient.addAttribute(markTag, markInvalid);
  		  patient.addAttribute(markCauseTag, "can't be identified - insufficient details");
  		  continue;
  	  }

  	  // Either key is enough to count as a duplicate; for example, a new local ID with the same
  	  // name, gender and birth date as an earlier patient still counts.
  	  boolean isDuplicated =  ((local_id != null) && (index_local_id.containsKey(local_id))) ||
  	                          ((desc != null) && (index_desc.containsKey(desc)));
  	  if (isDuplicated) {
			  patient.addAttribute(markTag, markInvalid);
			  patient.addAttribute(markCauseTag, "duplicated");
  	  	// Both indexes are checked because the earlier element may be filed under only one key; a
  	  	// null lookup just means that key was not the clash.
  	  	if (local_id != null) {
  	  		Element duplicate = index_local_id.get(local_id);
  	  		if (duplicate != null) {
  	  		  duplicate.addAttribute(markTag, markInvalid);
  	  		  duplicate.addAttribute(markCauseTag, "duplicated");
  	  		}
  	  	}
  	  	if (desc != null) {
  	  		Element duplicate = index_desc.get(desc);
  	  		if (duplicate != null) {
  	  		  duplicate.addAttribute(markTag, markInvalid);
  	  		  duplicate.addAttribute(markCauseTag, "duplicated");
  	  		}
  	  	}
  	  	continue;
  	  }

  	  // Only non-duplicates are indexed. An earlier element that is invalidated later stays in the
  	  // indexes.
  	  patient.addAttribute(markTag, markInsert);
  	  if (local_id != null) {
  		  index_local_id.put(local_id, patient);
  	  }
  	  if (desc != null) {
  		  index_desc.put(desc, patient);
  	  }
  	}
    operation_end("patient index created");

  operation_begin();
	// Rows with a local ID are matched by that ID first, and fall back to the descriptive key only
	// when the file has no patient with that ID.
	String query = "select * from patient where hospital_code = ?" +
	               " and patient_local_id is not null";
	PreparedStatement statement = getConnection().prepareStatement(query);
	try {
		statement.setString(1, hospital_code);
		ResultSet rs = statement.executeQuery();
		while (rs.next()) {
			String local_id = rs.getString("patient_local_id");
			String desc = getPatientDesc(rs);
			Element patient = null;
			if (index_local_id.containsKey(local_id)) {
		  	patient = index_local_id.get(local_id);
			} else {
				if ((desc != null) && (index_desc.containsKey(desc))) {
			  	patient = index_desc.get(desc);
				}
			}
			// The insert-mark check skips invalid elements and elements already matched by an
			// earlier row, so each element takes the patient_no of the first row that matches it.
			if ((patient != null) && (markInsert.equals((patient.attributeValue(markTag))))) {
				// patient_no is kept on the element so that importPatients can address the stored
				// row when updating and erasing.
				patient.addAttribute("patient_no", rs.getString("patient_no"));
				Element details = patient.element("PatientDetails");
				if (needsUpdate(rs, details, patientDetailsDescription)) {
					patient.addAttribute(markTag, markUpdate);
				} else {
					patient.addAttribute(markTag, markCurrent);
				}
  	  }
		}
		// Rows stored without a local ID can be matched only through the descriptive key.
		query = "select * from patient where hospital_code = ?" +
        " and patient_local_id is null";
		// The first statement is closed before the variable is reassigned, because the finally
		// block closes only the statement the variable holds at that time.
		statement.close();
		statement = getConnection().prepareStatement(query);
		statement.setString(1, hospital_code);
  	rs = statement.executeQuery();
		while (rs.next()) {
			String desc = getPatientDesc(rs);
			if ((desc != null) && (index_desc.containsKey(desc))) {
		  	Element patient = index_desc.get(desc);
		  	if (markInsert.equals((patient.attributeValue(markTag)))) {
					patient.addAttribute("patient_no", rs.getString("patient_no"));
					Element details = patient.element("PatientDetails");
					if (needsUpdate(rs, details, patientDetailsDescription)) {
						patient.addAttribute(markTag, markUpdate);
					} else {
						patient.addAttribute(markTag, markCurrent);
					}
		  	}
			}
		}
		operation_end("patients compared");
	} finally {
		statement.close();
	}
  }


	/**
	 * Handles three selections in turn. Insert-marked patients get a new row and patient number;
	 * update-marked ones lose their dependent rows and have their details updated; current ones
	 * lose their dependent rows only. Every patient collected this way then has diagnoses,
	 * abnormalities, admissions and operations re-imported from the file, so dependent data is
	 * replaced as a whole, not merged.
	 */
	void importPatients(Node hospital) throws SQLException {
		Vector<Element> patients = new Vector<Element>();
		
		Connection connection = getConnection();
		
		Statement statement = getStatement();
		try {
			List list = selectMarkedNodes(hospital, "Patients/Patient", markInsert);
			for(int i = 0; i < list.size(); i++) {
			  Element patient = (Element) list.get(i);
			  Element details = patient.element("PatientDetails");
				SqlFromXmlBuilder sql = new SqlFromXmlBuilder("patient", details);
				sql.addSets(patientDetailsDescription);
				sql.addSet("hospital_code", hospital_code);

				String patient_no = null;
				// With generated keys, the insert itself yields patient_no. Otherwise the next
				// sequence value is fetched and set explicitly inside a transaction, which is
				// committed, and the previous auto-commit mode is restored in finally.
				if (connectionSupportsGeneratedKeys()) {
					patient_no = executeInsertWithGenerate(sql.getInsert(), statement);
				} else {
					boolean autoCommit = connection.getAutoCommit();
					connection.setAutoCommit(false);
					try {
						patient_no = getRsStrings("select nextval('patient_patient_no_seq')", statement).get(0);
						sql.addSet("patient_no", Integer.parseInt(patient_no));
						executeInsert(sql.getInsert(), statement);
						connection.commit();
					} finally {
						connection.setAutoCommit(autoCommit);
					}
				}
				// A null number, from a duplicate insert or a missing key, keeps the patient out
				// of the dependent-data import.
				if (patient_no == null) {
					appendLog(false, "insert patient");
				} else {
					patient.addAttribute("patient_no", patient_no);
					patients.add(patient);
					appendLog(true, "insert patient "+patient_no);
				}
			}
		
			list = selectMarkedNodes(hospital, "Patients/Patient", markUpdate);
			for(int i = 0; i < list.size(); i++) {
			  Element patient = (Element) list.get(i);
			  Element details = patient.element("PatientDetails");
			  // examinePatients sets this attribute whenever it marks a patient update or current,
			  // so every element selected here carries it.
			  int patient_no = Integer.parseInt(patient.attributeValue("patient_no"));
			  // Dependent rows are erased before the details update, and importPatient re-creates
			  // them afterwards.
			  erasePatient(patient_no, statement);
				SqlFromXmlBuilder sql = new SqlFromXmlBuilder("patient", details);
				sql.addSets(patientDetailsDescription);
				sql.addWhere("hospital_code", hospital_code);
				sql.addWhere("patient_no", patient_no);
				boolean success = executeUpdate(sql.getUpdate(), statement);
				appendLog(success, "update patient "+patient_no);
				if (success) {
					patients.add(patient);
				}
			}
		
			list = selectMarkedNodes(hospital, "Patients/Patient", markCurrent);
			for(int i = 0; i < list.size(); i++) {
			  Element patient = (Element) list.get(i);
			  int patient_no = Integer.parseInt(patient.attributeValue("patient_no"));
			  erasePatient(patient_no, statement);
				patients.add(patient);
			}
			
			// Each collected patient is re-imported. importPatient always returns true, so these
			// calls add nothing to the log.
			for(int i = 0; i < patients.size(); i++) {
				Element patient = patients.get(i);
			  int patient_no = Integer.parseInt(patient.attributeValue("patient_no"));
			  boolean success = importPatient(patient, patient_no);
				appendLog(success, "import patient "+patient_no);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Inserts one patient_factor row per Diagnosis that has a diagnosis_code, reusing one prepared
	 * statement whose hospital and patient values are bound once. A missing or non-numeric
	 * priority is stored as SQL NULL, so priority="x" gives NULL while priority="2" gives 2.
	 * Elements without a code are skipped without a log entry.
	 */
	void importDiagnoses(Element patient, int patient_no) throws SQLException {
		String sql = "insert into patient_factor(hospital_code, patient_no, factor_code, priority) values (?,?,?,?)";
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
		statement.setString(1, hospital_code);
		statement.setInt(2, patient_no);
		List list = patient.selectNodes("Diagnoses/Diagnosis");
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			if (! (node instanceof Element)) continue;
			Element element = (Element) node;
			String factor_code = element.attributeValue("diagnosis_code");
			if (factor_code == null) continue;
			statement.setString(3, factor_code);
			String priority = element.attributeValue("priority");
			if (priority == null) {
				statement.setNull(4, Types.SMALLINT);
			} else {
				try {
					statement.setInt(4, Integer.parseInt(priority));
				} catch (NumberFormatException e) {
					statement.setNull(4, Types.SMALLINT);
				}
			}
			boolean success = executeInsert(statement);
			appendLog(success, "insert diagnose "+factor_code);
		}
		} finally {
			statement.close();
		}
	}

	/**
	 * Same pattern for non-cardiac abnormalities, reading nca_code and leaving out the priority
	 * column.
	 */
	void importNcas(Element patient, int patient_no) throws SQLException {
		String sql = "insert into patient_factor(hospital_code, patient_no, factor_code) values (?,?,?)";
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
		statement.setString(1, hospital_code);
		statement.setInt(2, patient_no);
		List list = patient.selectNodes("NonCardiacAbnormalities/NonCardiacAbnormality");
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			if (! (node instanceof Element)) continue;
			Element element = (Element) node;
			String factor_code = element.attributeValue("nca_code");
			if (factor_code == null) continue;
			statement.setString(3, factor_code);
			boolean success = executeInsert(statement);
			appendLog(success, "insert nca "+factor_code);
		}
		} finally {
			statement.close();
		}
	}

	/**
	 * Admission dates pass through as tag text and are compared as dates.
	 */
	static String admissionDetailsDescriptionString =
	    "DateOfAdmission date_of_admission DATE;DateOfDischarge date_of_discharge DATE;";
  static Vector<NodeTableDescriptor> admissionDetailsDescription = parseDescription(admissionDetailsDescriptionString);

	/**
	 * Inserts one admission row per Admission that has AdmissionDetails, getting admission_no in
	 * the same two ways as patient numbers, then imports that admission's operations with the same
	 * statement.
	 */
	void importAdmissions(Element patient, int patient_no) throws SQLException {
		List list = patient.selectNodes("Admissions/Admission");
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			if (! (node instanceof Element)) continue;
			Element admission = (Element) node;

			Element details = admission.element("AdmissionDetails");
			if (details == null) continue;
			
			SqlFromXmlBuilder sql = new SqlFromXmlBuilder("admission", details);
			sql.addSets(admissionDetailsDescription);
			sql.addSet("hospital_code", hospital_code);
			sql.addSet("patient_no", patient_no);

			String admission_no_s = null;
			Connection connection = getConnection();
			Statement statement = getStatement();
			try {
				if (connectionSupportsGeneratedKeys()) {
					admission_no_s = executeInsertWithGenerate(sql.getInsert(), statement);
				} else {
					boolean autoCommit = connection.getAutoCommit();
					connection.setAutoCommit(false);
					try {
						admission_no_s = getRsStrings("select nextval('admission_admission_no_seq')", statement).get(0);
						sql.addSet("admission_no", Integer.parseInt(admission_no_s));
						executeInsert(sql.getInsert(), statement);
						connection.commit();
					} finally {
						connection.setAutoCommit(autoCommit);
					}
				}
				if (admission_no_s == null) {
					appendLog(false, "insert admission");
				} else {
					int admission_no;
					try {
						admission_no = Integer.parseInt(admission_no_s);
					} catch (NumberFormatException e) {
						// continue still runs the finally block, so this admission's statement is
						// closed.
						continue;
					}
					importOperations(admission, admission_no, statement);
				}
			} finally {
				statement.close();
			}
		}
	}

	static String operationDetailsDescriptionString =
    "FormerOperationId former_operation_id STRING;DateOfSurgery date_of_surgery DATE;ICUDischarge icu_discharge DATE;"+
    "StatusAt30Days status_at_30_days STRING;Height height INT;Weight weight FLOAT;"+
    "SurgeonCode surgeon_code STRING;CaseCategory casecategory_name STRING;" +
    "CPBTime cpb_time INT;IPPV ippv INT;AOXTime aox_time INT;CirculatoryArrestTime c_arrest_time INT;" +
    "Push push BOOLEAN;";
  static Vector<NodeTableDescriptor> operationDetailsDescription = parseDescription(operationDetailsDescriptionString);

  /**
   * Shared between importPatient and importOperations. The first holds the file's
   * PrimaryOperationNo for the current patient. The second holds the database operation_no of the
   * matching operation, or -1 when none has matched.
   */
  String primary_operation_no_in;
  int primary_operation_no_out;

  /**
   * Inserts one operation row per Operation that has OperationDetails, adding prior-operation
   * columns from an optional PriorOperations child. After each successful insert, it records the
   * new number when the element's operation_no attribute equals primary_operation_no_in. It then
   * imports the participants and the three kinds of operation factors.
   */
  void importOperations(Element admission, int admission_no, Statement statement) throws SQLException {
		List list = admission.selectNodes("Operations/Operation");
		for (int i = 0; i < list.size(); i++) {
			Node node = (Node) list.get(i);
			if (! (node instanceof Element)) continue;
			Element operation = (Element) node;
			Element details = operation.element("OperationDetails");
			if (details == null) continue;
			SqlFromXmlBuilder sql = new SqlFromXmlBuilder("operation", details);
			sql.addSets(operationDetailsDescription);
			sql.addSet("hospital_code", hospital_code);
			sql.addSet("admission_no", admission_no);

			Element priorOperations = details.element("PriorOperations");
			if (priorOperations != null) {
				String prior_oper_num = priorOperations.valueOf("PriorOperationsNumber");
				try {
					// A missing or non-numeric prior-operation count is skipped silently, not
					// logged.
					int prior_oper_num_i = Integer.parseInt(prior_oper_num);
					sql.addSet("prior_oper_num", prior_oper_num_i);
				} catch (NumberFormatException e) {
				}
				String prior_oper_hospital_name = priorOperations.valueOf("PriorHospitalName");
				if (prior_oper_hospital_name != null) {
					sql.addSet("prior_oper_hospital_name", prior_oper_hospital_name);
				}
				String prior_oper_hospital_detail = priorOperations.valueOf("PriorHospitalDetail");
				if (prior_oper_hospital_detail != null) {
					sql.addSet("prior_oper_hospital_detail", prior_oper_hospital_detail);
				}
			}

			String operation_no_s = null;
			if (connectionSupportsGeneratedKeys()) {
				operation_no_s = executeInsertWithGenerate(sql.getInsert(), statement);
			} else {
				boolean autoCommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
				try {
					operation_no_s = getRsStrings("select nextval('operation_operation_no_seq')", statement).get(0);
					sql.addSet("operation_no", Integer.parseInt(operation_no_s));
					executeInsert(sql.getInsert(), statement);
					connection.commit();
				} finally {
					connection.setAutoCommit(autoCommit);
				}
			}
			if (operation_no_s == null) {
				appendLog(false, "insert operation");
			} else {
				int operation_no;
				try {
					operation_no = Integer.parseInt(operation_no_s);
				} catch (NumberFormatException e) {
					continue;
				}

				if (primary_operation_no_in != null) {
					if (primary_operation_no_in.equals(operation.attributeValue("operation_no"))) {
						// Example: PrimaryOperationNo 2 and an Operation with operation_no="2"
						// that is stored as number 57 set the output to 57. A later match in
						// another admission would overwrite it.
						primary_operation_no_out = operation_no;
					}
				}

				importParticipates(operation, operation_no);
				importOperationFactors(operation, operation_no, "Procedures/Procedure", "procedure_code");
				importOperationFactors(operation, operation_no, "Complications/Complication", "complication_code");
				importOperationFactors(operation, operation_no, "GeneralPreoperativeRiskFactors/GeneralPreoperativeRiskFactor", "gprf_code");
			}
		}
	}

	/**
	 * Inserts operation_factor rows for each element at path, reading the code from code_attrib;
	 * unlike diagnoses, an element without a code is logged. A missing or non-numeric priority
	 * again becomes SQL NULL.
	 */
	void importOperationFactors(Element operation, int operation_no, String path, String code_attrib)
	throws SQLException {
		String sql = "insert into operation_factor(hospital_code, operation_no, factor_code, priority) values (?,?,?,?)";
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			statement.setString(1, hospital_code);
			statement.setInt(2, operation_no);
			List list = operation.selectNodes(path);
			for (int i = 0; i < list.size(); i++) {
				Node node = (Node) list.get(i);
				if (! (node instanceof Element)) continue;
				Element element = (Element) node;
				String factor_code = element.attributeValue(code_attrib);
				if (factor_code == null) {
					appendLog(false, path+" without "+code_attrib);
					continue;
				}
				statement.setString(3, factor_code);
				String priority = element.attributeValue("priority");
				if (priority == null) {
					statement.setNull(4, Types.SMALLINT);
				} else {
					try {
						statement.setInt(4, Integer.parseInt(priority));
					} catch (NumberFormatException e) {
						statement.setNull(4, Types.SMALLINT);
					}
				}
				boolean success = executeInsert(statement);
				// The log text joins path and code with no separator between them.
				appendLog(success, "insert "+path+factor_code);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Inserts a participates row for each OtherStaff member that has both a staff_code attribute
	 * and a Role child; a member missing either is logged and skipped.
	 */
	void importParticipates(Element operation, int operation_no) throws SQLException {
		String sql = "insert into participates(hospital_code, operation_no, staff_code, staff_role_name)" +
		    "values (?,?,?,?)";
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			statement.setString(1, hospital_code);
			statement.setInt(2, operation_no);
			List list = operation.selectNodes("OtherStaff/Member");
			for (int i = 0; i < list.size(); i++) {
				Node node = (Node) list.get(i);
				if (! (node instanceof Element)) continue;
				Element member = (Element) node;
				String staff_code = member.attributeValue("staff_code");
				if (staff_code == null) {
					appendLog(false, "OtherStaff memeber w/o staff_code");
					continue;
				}
				String role = member.elementText("Role");
				if (role == null) {
					appendLog(false, "OtherStaff memeber w/o role");
					continue;
				}
				statement.setString(3, staff_code);
				statement.setString(4, role);
				boolean success = executeInsert(statement);
				appendLog(success, "insert participant "+staff_code);
			}
		} finally {
			statement.close();
		}
	}

	/**
	 * Re-creates all dependent data of one patient; it only inserts, so it runs after erasePatient
	 * or a fresh insert. primary_operation_no_out is reset to -1 before the admissions run. If an
	 * operation matched, the patient's pri_operation_no is then set to that operation number.
	 */
	boolean importPatient(Element patient, int patient_no) throws SQLException {
  	importDiagnoses(patient, patient_no);
  	importNcas(patient, patient_no);

  	Element details = patient.element("PatientDetails");
  	primary_operation_no_in = details.elementText("PrimaryOperationNo");
  	primary_operation_no_out = -1;
  	importAdmissions(patient, patient_no);
  	if (primary_operation_no_out != -1) {
      String sql = "update patient set pri_operation_no = ?" +
          " where hospital_code = ?" +
          " and patient_no = ?";
      PreparedStatement statement = getConnection().prepareStatement(sql);
      try {
	      statement.setInt(1, primary_operation_no_out);
	      statement.setString(2, hospital_code);
	      statement.setInt(3, patient_no);
	      statement.executeUpdate();
      } finally {
      	statement.close();
      }
  	}
  	return true;
	}

	/**
	 * Deletes a patient's dependent rows and keeps the patient row. pri_operation_no is cleared
	 * first, so the patient no longer refers to an operation about to be deleted. Factors and
	 * participants go before operations, and operations before admissions, because the subqueries
	 * find operations through the patient's admissions.
	 */
	void erasePatient(int patient_no, Statement statement) throws SQLException {
		executeForPatient("update patient set pri_operation_no = null" +
						" where hospital_code = ?" +
						" and patient_no = ?", 1, patient_no);

    executeForPatient("delete from patient_factor where hospital_code = ?" +
                            " and patient_no = ?", 1, patient_no);
    String admissions =
    		"select admission_no from admission where hospital_code = ?" +
            " and patient_no = ?";
    String operations =
    		"select operation_no from operation where hospital_code = ?" +
            " and admission_no in (" + admissions + ")";
    // Three hospital-code parameters precede the patient number: the outer one, the one in the
    // operations subquery and the one in the admissions subquery.
    executeForPatient("delete from operation_factor where hospital_code = ?" +
    		                    " and operation_no in (" + operations + ")", 3, patient_no);
    executeForPatient("delete from participates where hospital_code = ?" +
                            " and operation_no in (" + operations + ")", 3, patient_no);
    executeForPatient("delete from operation where hospital_code = ?" +
                            " and admission_no in (" + admissions + ")", 2, patient_no);
    executeForPatient("delete from admission where hospital_code = ?" +
  	  	                    " and patient_no = ?", 1, patient_no);
	}

	// binds the hospital code to the first hospitalCodes parameters and the patient number to the last one
	void executeForPatient(String sql, int hospitalCodes, int patient_no) throws SQLException {
		PreparedStatement statement = getConnection().prepareStatement(sql);
		try {
			for (int i = 1; i <= hospitalCodes; i++) {
				statement.setString(i, hospital_code);
			}
			// With hospitalCodes 3, the codes fill parameters 1 to 3 and the patient number goes
			// to parameter 4.
			statement.setInt(hospitalCodes + 1, patient_no);
			statement.executeUpdate();
		} finally {
			statement.close();
		}
	}
  
  /**
  *
  * @param  table name of table to empty
  */
  void emptyTable (String table) {
     // Deletes every row of the named table over its own connection from the data source, not the
     // shared one. The table name is inserted into the SQL text, and any exception is printed and
     // swallowed.
     String sql = "delete from " + table;
     try{
       java.sql.Connection connection = EcdbcDataSource.getInstance().getConnection();
       java.sql.Statement stmt = connection.createStatement();
       stmt.executeUpdate(sql);
       stmt.close();
       connection.close();
     } catch (Exception e) {
 	     e.printStackTrace();
     }

  }

}
