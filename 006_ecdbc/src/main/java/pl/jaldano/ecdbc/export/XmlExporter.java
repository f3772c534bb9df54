/*
 * Builds one XML document from the database's hospital, staff, patient, admission, operation and
 * factor tables and writes it pretty-printed to a stream. Either export entry point sets the
 * shared anonymous_ flag and then calls createDocument, and every add method reads that flag to
 * decide whether names, addresses and dictionaries are emitted. createDocument first checks the
 * hospital code against the patient table and then builds the tree top-down. Each parent step
 * records its empty child collection elements in HashMaps keyed by row number or name. The next
 * query looks up its parent in those maps, so parents must be loaded before children.
 */
package pl.jaldano.ecdbc.export;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.EcdbcProperties;

/** 
 * Exports all data to a DOM4j XML document.
 */
public class XmlExporter extends DataExporter {
    
    /** 
     * Creates anonymous export.
     * @see #exportAnonymous(OutputStream)
     */
    boolean anonymous_;
    
    /**
     * Utility internal class that maps tags to SQL query result set fields.
     * Used while iterating over rows of ResultSet object to keep tag and
     * field names in sync.
     *
     * Usage:
     * 
     * <code>
     * TagFieldMap tags = new TagFieldMap()
     * tags.put("Tag1", "field_in_rs_1")
     * ...
     * tags.put("TagN", "field_in_rs_N")
     * ...
     * 
     * String value = rs.getString(tags.getField(n))
     * addText(element, tags.getTag(n), value);
     * </code>
     * @see #addTags(Element,ResultSet,TagFieldMap)
     */ 
    class TagFieldMap {
        /**
         * Parallel to fields: index i of tags pairs with index i of fields, and insertion order is
         * the order elements are written by addTags.
         */
        Vector tags;
        Vector fields;
        public TagFieldMap() { tags = new Vector(); fields = new Vector(); }
        public int size() { return tags.size(); }
        /**
         * Adds to both vectors together, so tags and fields always stay the same length; returns
         * this so calls can be chained.
         */
        public TagFieldMap put(String tag, String field) {
        	tags.add(tag); fields.add(field); return this; }
        /**
         * Casts back to String; only put fills these vectors, so every element is a String.
         */
        public String getTag(int i) { return (String)tags.get(i); }
        public String getField(int i) { return (String)fields.get(i); }
    }	
    
    /**
     * Exports all patient data to XML stream.
     * Sets <code>anonymous_</code> flag to false.
     * @see #anonymous_
     * @param out output stream
     * @throws SQLException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    public void export(OutputStream out) throws SQLException, IOException
    {
        // Must be set before createDocument, because every add method reads anonymous_ while the
        // tree is built.
        anonymous_ = false;
        // Pretty-print format gives indented, line-broken output rather than one long line.
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(createDocument());
    }
    
    /**
     * Exports anonymous patient data to XML stream.
     * Sets <code>anonymous_</code> flag to true.
     * Anonymous data do not include:
     * <ul>
     * <li>the dictionaries</li>
     * <li><code>Hospital.name</code></li>
     * <li><code>Hospital.address_1</code></li>
     * <li><code>Hospital.address_2</code></li>
     * <li><code>Hospital.zip_code</code></li>
     * <li><code>Hospital.city</code></li>
     * <li><code>Hospital.phone</code></li>
     * <li><code>Hospital.fax</code></li>
     * <li>first and last names of patients and staff</li>
     * <li>factor names</li>
     * </ul>
     * @see #anonymous_
     * @param out output stream
     * @throws SQLException if an error occurs
     * @throws IOException if an error occurs
     */
    public void exportAnonymous(OutputStream out) throws SQLException, IOException
    {
        // Same path as export, but the flag is set to true first, so the add methods skip the
        // identifying fields and createDocument skips the dictionaries.
        anonymous_ = true;
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(createDocument());
    }
    
    /**
     * Validates the hospital code and checks that it is consistent with the database.
     */
	protected void validateHospitalCode(String hospital_code) throws SQLException {
		// Holds the first problem found; it is thrown only after the statement and connection are
		// closed, so a failed check does not leave them open.
		String error = null;
		
		// does hospital_code look valid?
		if ( ! hospital_code.matches("^[A-Z]{3}+") ) { 
			// matches() must cover the whole string, so only exactly three uppercase ASCII letters
			// pass: "ABC" passes, "AB", "ABCD" and "abc" land here. A null code throws
			// NullPointerException before this point.
			error = "Invalid hospital code (" + hospital_code + ")"; 
		} else {
			// An empty patient table returns no rows, so the loop does not run, error stays null
			// and the check passes.
			String query = "select distinct hospital_code from patient";
			Connection connection = EcdbcDataSource.getInstance().getConnection();
			try {
				Statement statement = connection.createStatement();
				try {
					ResultSet rs = statement.executeQuery(query);
					// Tells the first row apart from later ones; any second distinct code means
					// the table mixes hospitals.
					boolean first = true;
					while (rs.next()) {
						// On the second row the error is replaced with the "more than one" message
						// and the loop stops, even if the first row had already set a mismatch
						// error.
						if (!first) {
							error = "More than one hospital code in database" ;
							break;			
						}
						first = false;
						// With one distinct row, e.g. "ABC" in the database and "XYZ" in
						// properties, this sets the mismatch message naming both codes.
						if (! hospital_code.equals(rs.getString(1))) {
								error = "Different hospital code in database(" + 
										rs.getString(1) + ")" + " and in properties file" 
										+ "(" + hospital_code + ")" ;
						}
					}						
				} finally {
					statement.close();
				} 
			} finally {
				// Closed in an outer finally so it runs even if createStatement or the query
				// throws.
				connection.close();
			}
		}
		// Every failure is reported as an SQLException, so callers of export see it through the
		// same checked exception as query errors.
		if ( error != null ) {
			throw new SQLException("There's a serious problem with your installation!\n" +
					"Contact your administrator!\n" + "The problem is: " + error);	
		}
	}

    /**
     * Creates the XML DOM document.
     * <p>
     * Document structure schema:
     * <pre>
     * CardiacDataExchange
     *  +- Dictionaries (non-anonymous export only)
     *  |   +- Factors
     *  |   |   +- Class
     *  |   |       +- Name
     *  |   |       +- Group
     *  |   |           +- Name
     *  |   |           +- Subgroup
     *  |   |               +- Name
     *  |   |               +- Factor
     *  |   |                   +- Name
     *  |   +- Casecategories
     *  |       +- Area
     *  |           +- Name
     *  |           +- Category
     *  |               +- Name
     *  +- Hospitals
     *      +- Hospital
     *          +- HospitalDetails
     *          +- Staff
     *          |   +- Member
     *          +- Patients
     *              +- Patient
     *                  +- PatientDetails
     *                  +- Diagnoses
     *                  +- NonCardiacAbnormalities
     *                  +- Admissions
     *                      +- Admission
     *                          +- Operations
     *                          +- AdmissionDetails
     * </pre>
     * </p>
     * <p>
     * For each collection (that can be empty) an object
     * is created that serves as a root for the collection.
     * While processing a query appropriate tags are put
     * into corresponding collection root.
     * </p>
     * <p>
     * Root objects are put in HashMaps in order to link
     * children object and their parents.
     * </p>
     * @return DOM object
     * @throws SQLException if an error occurs
     * @throws IOException if an error occurs
     */
    Document createDocument() throws SQLException, IOException
    {
    	// Validation runs before any element is created, so a bad or inconsistent code aborts the
    	// export before anything is written to the stream.
    	String hospital_code = EcdbcDataSource.getInstance().getHospitalCode();
    	validateHospitalCode(hospital_code);
    	
        Document doc = DocumentHelper.createDocument();
        // The version attribute comes from the MainProperties bundle's ProgramVersion key; the
        // date attribute is today's date in java.sql.Date's yyyy-mm-dd form.
        final Element root = doc.addElement("CardiacDataExchange")
        	.addAttribute("version",
        			ResourceBundle.getBundle("pl.jaldano.ecdbc.MainProperties").getString("ProgramVersion"))
        	.addAttribute("date", new Date(System.currentTimeMillis()).toString());

        // Only anonymous exports carry the export_no property as an ExportNumber attribute.
        if (anonymous_) {
            //  Let's do it anon. 
            root.addAttribute("ExportNumber", EcdbcProperties.getProperty("export_no"));
        }

        if (!anonymous_) {
            // Add dictionaries - only for non-anonymous export. 
        	addDictionaries(root);
        }
        
        // Add the hospital with its details, staff and patients. 
        Element hospitals = root.addElement("Hospitals");
        // Exactly one Hospital element is written, for the validated code; its children follow in
        // the order details, staff, patients.
        Element hospital = hospitals.addElement("Hospital").addAttribute("code", hospital_code);
        // The call order fixes the element order inside Hospital, because dom4j appends each child
        // at the end.
        addHospitalDetails(hospital, hospital_code);
        addStaff(hospital, hospital_code);
        addPatients(hospital, hospital_code);
        
        return doc;
    }

    /**
     * Adds hospital details to &lt;Hospital&gt; element.
     */
    void addHospitalDetails(Element hospital, String hospital_code) throws SQLException, IOException
    {
    	final Element details;
        // Only the first matching row is used below.
        String query = "select * from hospital where hospital_code = '" + hospital_code +"'";
        
        TagFieldMap detailsTags= new TagFieldMap();
        detailsTags.put("Country", "country_name");
        // Anonymous export keeps only Country; the seven identifying columns are left out of the
        // tag map, so their elements are never created.
        if (!this.anonymous_) {
        	detailsTags.put("Name", "name");
        	detailsTags.put("Address1", "address_1");
        	detailsTags.put("Address2", "address_2");
        	detailsTags.put("ZipCode", "zip_code");
        	detailsTags.put("City", "city");
        	detailsTags.put("Phone", "phone");
        	detailsTags.put("Fax", "fax");        }
        
        details = hospital.addElement("HospitalDetails");
        // This processor calls rs.next() once itself, so only the first row fills HospitalDetails;
        // with no matching row the element stays empty.
        processQuery(query, new DataExporter.QueryProcessor() {
			public void process(ResultSet rs) throws SQLException {
				if(rs.next())
					addTags(details, rs, detailsTags);
			}
		});
    }
    
    /**
     * Adds patients to &lt;Patients&gt; elements.
     */
    void addPatients(Element hospital, String hospital_code) throws SQLException, IOException
    {
    	// Patients is created even when no row matches, so an empty hospital still has an empty
    	// Patients element.
    	final Element patients = hospital.addElement("Patients");
    	// The three maps link patient_no to that patient's child collections; addPatientFactors
    	// and addAdmissions fill them after this query finishes.
    	final HashMap<String,Element> patientsDiagnosesMap = new HashMap<String,Element>();
    	final HashMap<String,Element> patientsNCAsMap = new HashMap<String,Element>();
    	final HashMap<String,Element> patientsAdmissionsMap = new HashMap<String,Element>();
    	// Sorting by last name then first name fixes the order of Patient elements in the output.
    	String query = "select * from patient where hospital_code = '" + hospital_code +"'" 
    		           + " order by last_name, first_name";
        TagFieldMap detailsTags = new TagFieldMap();
        detailsTags.put("LocalID", "patient_local_id");
        detailsTags.put("FormerPatientID", "former_patient_id");
        detailsTags.put("Gender", "gender_name");
        detailsTags.put("DateOfBirth", "date_of_birth");
        detailsTags.put("DateOfDeath", "date_of_death");
        detailsTags.put("GestationalAge", "gestational_age");
        detailsTags.put("PrimaryOperationNo","pri_operation_no");
        detailsTags.put("PrimaryProcedure","pri_procedure_code");
        
        // Names are appended after the other tags, so in full export FirstName and LastName come
        // last among the plain tags.
        if (!anonymous_) {
        	detailsTags.put("FirstName", "first_name");
        	detailsTags.put("LastName", "last_name");
        }
        
        // Written through addYesNoText, so the antenatal_diagnosis column becomes "yes" only for
        // "t" and "no" otherwise, including null.
        TagFieldMap detailsTagsYN= new TagFieldMap();
        detailsTagsYN.put("AntenatalDiagnosis", "antenatal_diagnosis");
         
    	// Each row becomes one Patient with its patient_no as an attribute and a PatientDetails
    	// block built from both tag maps.
    	processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String patient_no = rs.getString("patient_no");
				Element patient = patients.addElement("Patient")
					.addAttribute("patient_no", patient_no);
				Element details = patient.addElement("PatientDetails");
				addTags(details, rs, detailsTags, detailsTagsYN);
                // The collection elements are created now, even if empty, so every Patient has
                // Diagnoses, NonCardiacAbnormalities and Admissions in that order after
                // PatientDetails.
                patientsDiagnosesMap.put(patient_no, patient.addElement("Diagnoses"));
                patientsNCAsMap.put(patient_no, patient.addElement("NonCardiacAbnormalities"));
                patientsAdmissionsMap.put(patient_no, patient.addElement("Admissions"));
			}
		});
    	
    	// Runs only after every patient row is in the maps; a factor or admission row for a
    	// patient_no missing from them is dropped.
    	addPatientFactors(patientsDiagnosesMap, patientsNCAsMap, hospital_code);
    	addAdmissions(patientsAdmissionsMap, hospital_code);
    }
    
    /**
     * Adds staff members to &lt;Staff&gt; element.
     */
    void addStaff(Element hospital, String hospital_code) throws SQLException, IOException
    {
    	// Staff is added even when no staff rows exist.
    	final Element staff = hospital.addElement("Staff");
    	String query = "select * from staff where hospital_code = '" + hospital_code + "'"
    				   + " order by last_name, first_name";
        TagFieldMap detailsTags = new TagFieldMap();
        detailsTags.put("Role", "staff_role_name");
        if (!this.anonymous_) {
        	detailsTags.put("FirstName", "first_name");
        	detailsTags.put("LastName", "last_name");
        }
        
        
    	// Each staff row gives one Member with a staff_code attribute and its Role, plus names
    	// unless anonymous.
    	processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String staff_code = rs.getString("staff_code");
				Element member = staff.addElement("Member")
					.addAttribute("staff_code", staff_code);
				addTags(member, rs, detailsTags);
			}
		});
    } 
    /**
     * Adds patients' factors to &lt;Diagnoses&gt; and &lt;NonCardiacAbnormalities&gt; elements.
     */
    void addPatientFactors(final HashMap<String,Element> patientsDiagnoses,
    					   final HashMap<String,Element> patientsNCAs,
    					   String hospital_code)
    throws SQLException, IOException
    {
    	// Joins each patient factor to its factor row to get the class and name; ordering by
    	// factor_name makes entries within each patient appear alphabetically.
    	String query = "select * from patient_factor pf, factor f"
                     + " where pf.factor_code = f.factor_code"
                     + " and pf.hospital_code = '" + hospital_code +"'" 
                     + " order by factor_name";
    	processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String patient_no = rs.getString("patient_no");
				String factor_class_name = rs.getString("factor_class_name");
                String factor_code = rs.getString("factor_code");
                String priority = rs.getString("priority");
                
                // The factor's class picks the target collection: "diagnosis" goes to Diagnoses
                // with a priority attribute, "nca" to NonCardiacAbnormalities without one.
                if ("diagnosis".equals(factor_class_name)) {
                    Element elem = patientsDiagnoses.get(patient_no);
                    // No Patient was created for this patient_no, so the row is skipped.
                    if (elem == null) {
                        return;
                    }
                    elem = elem.addElement("Diagnosis");
                    elem.addAttribute("diagnosis_code", factor_code);
                    elem.addAttribute("priority", priority);
                    if (!anonymous_) {
                        addText(elem, "Name", rs.getString("factor_name"));
                    }
                } else if ("nca".equals(factor_class_name)) {
                    Element elem = patientsNCAs.get(patient_no);
                    if (elem == null) {
                        return;
                    }
                    elem = elem.addElement("NonCardiacAbnormality");
                    elem.addAttribute("nca_code", factor_code);
                    if (!anonymous_) {
                        addText(elem, "Name", rs.getString("factor_name"));
                    }
                } else {
                    // Rows of any other class are reported on standard error and produce no
                    // element.
                    System.err.println("patient_factor: unknown factor code "
                                       + "\'" + factor_code + "\'" + ".");
                }
			}
		});
    }
    /**
     * Adds admissions to &lt;Admissions&gt; elements.
     */
    void addAdmissions(final HashMap<String,Element> patientsAdmissions,
    				   String hospital_code)
    throws SQLException, IOException
    {
    	// Maps admission_no to its Operations element; a repeated admission_no replaces the
    	// earlier entry, so its operations go to the later admission.
    	final HashMap<String,Element> admissionsOperationsMap = new HashMap<String,Element>();
    	String query = "select * from admission where hospital_code = '" + hospital_code + "'"
    				   + " order by date_of_admission";
    	
    	processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String patient_no = rs.getString("patient_no");
				String admission_no = rs.getString("admission_no");
	            
	            // Admissions are placed under the patient found by patient_no; rows for unknown
	            // patients are skipped, and the date_of_admission sort sets their order within
	            // each patient.
	            Element admissions = patientsAdmissions.get(patient_no);
	            if (admissions == null) {
	                return;
	            }
	    		Element admission = admissions.addElement("Admission")
	    			.addAttribute("admission_no", admission_no);
	            // Operations is added before AdmissionDetails, so within each Admission that order
	            // is kept.
	            admissionsOperationsMap.put(admission_no,admission.addElement("Operations"));
	            
	            Element details = admission.addElement("AdmissionDetails");
	            // addText always creates the element, so a null discharge date still yields an
	            // empty DateOfDischarge.
	            addText(details, "DateOfAdmission", rs.getString("date_of_admission"));
	            addText(details, "DateOfDischarge", rs.getString("date_of_discharge"));		
			}
		});
    	addOperations(admissionsOperationsMap, hospital_code);
    }
    
    /**
     * Adds operations to &lt;Operations&gt; elements.
     */
    void addOperations(final HashMap<String,Element> admissionsOperations, 
    				   String hospital_code)
    throws SQLException, IOException
    {
    	// The four maps link operation_no to that operation's child collections for addOtherStaff
    	// and addOperationFactors.
    	final HashMap<String,Element> operationsOtherStaffMap = new HashMap<String,Element>();
    	final HashMap<String,Element> operationsProceduresMap = new HashMap<String,Element>();
    	final HashMap<String,Element> operationsGPRFsMap = new HashMap<String,Element>();
        final HashMap<String,Element> operationsComplicationsMap = new HashMap<String,Element>();
    	String query = "select * from operation where hospital_code = '" + hospital_code + "'"
                       + " order by date_of_surgery";
        
        TagFieldMap detailsTags = new TagFieldMap();
        detailsTags.put("FormerOperationId", "former_operation_id");
        detailsTags.put("DateOfSurgery", "date_of_surgery");
        detailsTags.put("ICUDischarge", "icu_discharge");
        detailsTags.put("StatusAt30Days", "status_at_30_days");
        detailsTags.put("Height", "height");
        detailsTags.put("Weight", "weight");
        detailsTags.put("SurgeonCode", "surgeon_code");
        detailsTags.put("CaseCategory", "casecategory_name");
        detailsTags.put("CPBTime","cpb_time");
        detailsTags.put("IPPV","ippv");
        detailsTags.put("AOXTime","aox_time");
        detailsTags.put("CirculatoryArrestTime","c_arrest_time");
        
        TagFieldMap detailsTagsYN = new TagFieldMap();
		// Written as yes or no after the twelve plain detail tags, because addTags handles the
		// yes/no map second.
		detailsTagsYN.put("Push", "push");
			
		TagFieldMap detailsTagsPriorOp= new TagFieldMap();
		detailsTagsPriorOp.put("PriorOperationsNumber", "prior_oper_num");
		detailsTagsPriorOp.put("PriorHospitalName", "prior_oper_hospital_name");
		detailsTagsPriorOp.put("PriorHospitalDetail","prior_oper_hospital_detail");
			   		
		// Each operation row is attached under its admission's Operations element, in
		// date_of_surgery order.
		processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String operation_no = rs.getString("operation_no");
				String admission_no = rs.getString("admission_no");

	    		Element operations = admissionsOperations.get(admission_no);
	    		// An operation whose admission_no was not loaded, or belongs to a skipped
	    		// admission, produces no element.
	    		if (operations == null) { return; }
	    		Element operation = operations.addElement("Operation")
	    			.addAttribute("operation_no", operation_no);
	    		Element details = operation.addElement("OperationDetails");
	            addTags(details, rs, detailsTags, detailsTagsYN);
	            
	            // Separate block for Prior operations
	            
	            Element detailsPriorOps = details.addElement("PriorOperations");
	            // The prior-operation columns are nested in their own PriorOperations element
	            // inside OperationDetails rather than listed with the other details.
	            addTags(detailsPriorOps, rs, detailsTagsPriorOp);	
	            
	            // The four collections are created after OperationDetails, fixing that order
	            // inside each Operation even when they stay empty.
	            operationsOtherStaffMap.put(operation_no, operation.addElement("OtherStaff"));
	            operationsProceduresMap.put(operation_no, operation.addElement("Procedures"));
	            operationsGPRFsMap.put(operation_no, operation.addElement("GeneralPreoperativeRiskFactors"));
	            operationsComplicationsMap.put(operation_no, operation.addElement("Complications"));
			}
		});
        // Both calls need the maps filled above, so they run only after the operation query
        // completes.
        addOtherStaff(operationsOtherStaffMap, hospital_code);
        addOperationFactors(operationsProceduresMap, operationsGPRFsMap,operationsComplicationsMap, hospital_code);	
	}
    /**
     * Adds staff members participating in operations to &lt;OtherStaff&gt; elements.
     */
    void addOtherStaff(final HashMap<String,Element> operationsOtherStaff, String hospital_code) 
    throws SQLException, IOException
    {
    	// No ordering is requested, so Member order inside OtherStaff follows whatever order the
    	// database returns.
    	String query = "select * from participates where hospital_code = '" + hospital_code + "'";
        
        processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String operation_no = rs.getString("operation_no");
				Element otherStaff = operationsOtherStaff.get(operation_no);
				// Participation rows for operations that produced no Operation element are
				// silently ignored.
				if (otherStaff != null) {
			    		Element member = otherStaff.addElement("Member")
			                .addAttribute("staff_code",rs.getString("staff_code"));
			    		addText(member, "Role", rs.getString("staff_role_name"));
			    }			}
		});
    }  
    
    /**
     * Adds operation factors to &lt;Procedures&gt;
     * and &lt;GeneralPreoperativeRiskFactors&gt; and &lt;Complications&gt; element.
     */
    void addOperationFactors(final HashMap<String,Element> operationsProcedures,   final HashMap<String,Element> operationsGPRFs,
			   final HashMap<String,Element> operationsComplications, String hospital_code) 
    throws SQLException, IOException
    {
    	// Same join as addPatientFactors but for operation factors, again sorted by factor name
    	// within each collection.
    	String query = "select * from operation_factor pf, factor f"
    			   + " where pf.factor_code = f.factor_code"
    			   + " and pf.hospital_code = '" + hospital_code +"'" 
    			   + " order by factor_name";
        processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String operation_no = rs.getString("operation_no");
				String factor_class_name = rs.getString("factor_class_name");
                String factor_code = rs.getString("factor_code");
                String priority = rs.getString("priority");
                rs.getString("value");
                Element elem;
                
                // Three known classes route to Procedures (with priority),
                // GeneralPreoperativeRiskFactors and Complications; Name is written only in full
                // export.
                if ("procedure".equals(factor_class_name)) {
                    elem = operationsProcedures.get(operation_no);
                    if (elem == null) {
                        return;
                    }
                    elem = elem.addElement("Procedure");
                    elem.addAttribute("procedure_code", factor_code);
                    elem.addAttribute("priority", priority);
                    if (!anonymous_) {
                        addText(elem, "Name", rs.getString("factor_name"));
                    }
                }
                else if ("gprf".equals(factor_class_name)) {
                    elem = operationsGPRFs.get(operation_no);
                    if (elem == null) {
                        return;
                    }
                    elem = elem.addElement("GeneralPreoperativeRiskFactor");
                    elem.addAttribute("gprf_code", factor_code);
                    if (!anonymous_) {
                        addText(elem, "Name", rs.getString("factor_name"));
                    }
                }
                else if ("complication".equals(factor_class_name)) {
                    elem = operationsComplications.get(operation_no);
                    if (elem == null) {
                    return;
                    } 
                    elem = elem.addElement("Complication");
                    elem.addAttribute("complication_code", factor_code);
                    if (!anonymous_) {
    		        addText(elem, "Name", rs.getString("factor_name"));
                    }	
                }                
	            else {
                    // Any other class is logged to standard error and adds nothing.
                    System.err.println("operation_factor: unknown factor code "
                                       + "\'" + factor_code + "\'" + ".");
                }	
			}
		});    
    }
    
    /**
     * Exports data dictionaries to &lt;Dictionaries&gt; and &lt;Factors&gt; elements.
     * Hierarchy of factor dictionary:
     * 	Class (factor_class_name field in factor_class table)
     * 	   +- Group (factor_group_name field in factor_group table)
     * 		   +- Subgroup (factor_subgroup_name field in factor_subgroup table)
     * 			   +- Factor
     * <code>factor_class_name</code>, <code>factor_group_name</code>
     * and <code>factor_subgroup_name</code> fields
     * are later used to link child objects to their parents.
     * @param root parent element
     * @throws SQLException if an error occurs
     * @throws IOException if an error occurs
     */
    void addDictionaries(Element root) throws SQLException, IOException
    {
    	/**
    	 * &lt;Dictionaries&gt; and &lt;Factors&gt; elements
    	 */
        final Element dictionaries = root.addElement("Dictionaries");
        // The hierarchy is built in four passes, class, group, subgroup, factor, and each pass
        // looks up parents made by the one before.
        final Element factors = dictionaries.addElement("Factors");

        String query;

        /**
         * &lt;Factors&gt;/&lt;Class&gt; elements
         */
         final HashMap<String,Element> factorClassMap = new HashMap<String,Element>(); 
         // Classes are keyed by plain class name for the group pass.
         query = "select factor_class_name from factor_class order by factor_class_name";
         processQuery(query, new DataExporter.QueryProcessor() {
 			public void process_row(ResultSet rs) throws SQLException {
 				 String factor_class_name = rs.getString("factor_class_name");
 				 Element factor_class = factors.addElement("Class");
                 factor_class.addElement("Name").addText(factor_class_name);
                 // A duplicate class name would replace the earlier entry, so later groups attach
                 // to the last such Class element.
                 factorClassMap.put(factor_class_name, factor_class);
 			}
 		});

        /**
        * &lt;Factors&gt;/&lt;Class&gt;/&lt;Group&gt; elements
        */
        final HashMap<String,Element> factorGroupMap = new HashMap<String,Element>();
        // Groups are sorted by name across all classes; each is appended under its class, so the
        // order inside a class is alphabetical too.
        query = "select * from factor_group order by factor_group_name";
        processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String factor_class_name = rs.getString("factor_class_name");
				String factor_group_name = rs.getString("factor_group_name");
				
				// If a group names a class not loaded above, get returns null and addElement
				// throws NullPointerException, aborting the export.
				Element factor_group = factorClassMap
						  .get(factor_class_name)
						  .addElement("Group");
				factor_group.addElement("Name").addText(factor_group_name);
				// The key joins class and group with a dot, e.g. class "diagnosis" and group "G1"
				// give "diagnosis.G1", because group names alone need not be unique across
				// classes.
				factorGroupMap.put(factor_class_name + "." + factor_group_name,
								   factor_group);
			}
		});
        
        /**
         * &lt;Factors&gt;/&lt;Class&gt;/&lt;Group&gt;/&lt;Subgroup&gt; elements
         */
        final HashMap<String,Element> factorSubgroupMap = new HashMap<String,Element>();
        // Subgroups use a three-part key such as "diagnosis.G1.S1" so the factor pass can find
        // them.
        query = "select * from factor_subgroup order by factor_subgroup_name";
        processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String factor_class_name = rs.getString("factor_class_name");
				String factor_group_name = rs.getString("factor_group_name");
				String factor_subgroup_name = rs.getString("factor_subgroup_name");
				// The lookup rebuilds the two-part key from the subgroup row's own class and group
				// columns.
				Element factor_subgroup = factorGroupMap
						  .get(factor_class_name + "." + factor_group_name)
						  .addElement("Subgroup");
				factor_subgroup.addElement("Name").addText(factor_subgroup_name);
				factorSubgroupMap.put(factor_class_name + "." + factor_group_name + "." 
									  + factor_subgroup_name, factor_subgroup);
			}
		});

        // Factors carry all three parent names and are placed by the full three-part key; a factor
        // whose subgroup is missing throws NullPointerException.
        query = "select * from factor order by factor_name";
		processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String factor_class_name = rs.getString("factor_class_name");
				String factor_group_name = rs.getString("factor_group_name");
				String factor_subgroup_name = rs.getString("factor_subgroup_name");
				Element factor = factorSubgroupMap.
						  get(factor_class_name + "." + factor_group_name + "." 
						  + factor_subgroup_name).addElement("Factor");
				factor.addAttribute("factor_code", rs.getString("factor_code"));
				factor.addElement("Name").addText(rs.getString("factor_name"));
				// Only the exact string "t" marks a factor obsolete; any other value gives "no".
				if(rs.getString("obsolete").equals("t"))
					factor.addAttribute("obsolete", "yes");
				else
					factor.addAttribute("obsolete", "no");
			}
		});

        // Case categories use a separate two-level tree, area then category, keyed by area name.
        Element casecategories = dictionaries.addElement("Casecategories");
        final HashMap<String,Element> areaMap = new HashMap<String,Element>();        
        query = "select * from dict_casecategory_area"
              + " order by casecategory_area_name";
		processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String area_name = rs.getString("casecategory_area_name");
				Element area = casecategories.addElement("Area");
				area.addElement("Name").addText(area_name);				
				areaMap.put(area_name, area);
			}
		});
		
		// Categories are sorted by name and placed under the area named in the row, so areas must
		// already be in areaMap.
		query = "select * from dict_casecategory order by casecategory_name";
		processQuery(query, new DataExporter.QueryProcessor() {
			public void process_row(ResultSet rs) throws SQLException {
				String area_name = rs.getString("casecategory_area_name");
				String name = rs.getString("casecategory_name");
				// An unknown area name makes get return null and addElement throw.
				Element category = areaMap.get(area_name).addElement("Category");
				category.addElement("Name").addText(name);
			}
		});
    }

    /**
     * Adds text to parent element.
     */
    void addText(Element parent, String name, String text)
    {
        // The child element is always added, so a null value still produces an empty element and
        // the tag layout stays the same for every row.
        Element child = parent.addElement(name);
        if (text != null) {
            child.addText(text);
        }
    }

    /**
     * Adds yes/no text; a null value yields "no".
     */
    void addYesNoText(Element parent, String name, String cond)
    {
       // Only "t" becomes "yes"; "f", null and any other text become "no".
       addText(parent, name, "t".equals(cond) ? "yes" : "no");
    }
	
    /**
     * Extracts fields from ResultSet rs and adds them to Element parent
     * using tags in tags. 
     */
    void addTags(Element element, ResultSet rs, TagFieldMap tags)
	throws SQLException
{
		// Delegates with an empty yes/no map, so only the plain tags are written.
		addTags(element,rs, tags, new TagFieldMap());
}
   
    
/**
 * Extracts fields from ResultSet rs and adds them to Element parent
 * using tags in tags and yes_no_tags. Fields specified by yes_no_tags are
 * treated such that a true value in database yields 'yes'
 * in XML output and any other value, including null, yields 'no'.
 */
    void addTags(Element element, ResultSet rs, TagFieldMap tags, TagFieldMap yes_no_tags)
    throws SQLException
    	{
    		// Walks the parallel vectors in insertion order; e.g. Country/country_name writes
    		// Country with that column's text, or an empty element for null.
    		for (int i=0; i<tags.size(); ++i) {
    			String value = rs.getString(tags.getField(i));
    			addText(element, tags.getTag(i), value);
    	}
    	
    	// Yes/no fields are always written after all plain tags, so they follow them within the
    	// element.
    	for (int i=0; i<yes_no_tags.size(); ++i) {
			String value = rs.getString(yes_no_tags.getField(i));
			addYesNoText(element, yes_no_tags.getTag(i), value);
	    }
    }
    	
}
