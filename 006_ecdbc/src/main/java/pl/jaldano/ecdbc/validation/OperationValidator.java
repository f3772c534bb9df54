/*
 * Checks stored surgical operations against configurable rules and records whether each one
 * passed. At construction, a rules XML resource is run through an XSL stylesheet that receives the
 * database engine name. Each resulting rule's SQL is prepared on one connection, which this object
 * keeps until dispose closes it. validateOperation runs every rule for one operation, collects the
 * messages of the failed ones and writes the valid flag back to the operation row. validatePatient
 * does this for all operations of one patient. Both are synchronized because they share the
 * prepared statements and the id buffer.
 */
package pl.jaldano.ecdbc.validation;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

import pl.jaldano.ecdbc.EcdbcDataSource;
import pl.jaldano.ecdbc.forms.operation.OperationID;
import pl.jaldano.ecdbc.forms.patient.PatientID;

/**
 * Klasa pomocnicza zawierająca metody służące do walidacji danych operacji
 */

public class OperationValidator {
    /**
     * Relative resource names, so both files are looked up in this class's package.
     */
    private final String documentFileName = "ValidationRules.xml";
    private final String stylesheetFileName = "ClientValidationRules.xsl";
    private ArrayList<ValidationRule> rules;
    private Connection conn;
    private PreparedStatement statOperationSetValid;
    private String sqlOperationSetValid =
        "update operation set valid = ? where hospital_code = ? and operation_no = ?";

    /**
     * Scratch list reused by validatePatient and emptied at the end of each call.
     */
    private ArrayList<OperationID> operationIDList;
    private PreparedStatement statPatientGetIDs;
    /**
     * The subquery repeats the hospital code, so the statement takes the same code as both
     * parameter 1 and parameter 2.
     */
    private String sqlPatientGetIDs =
        "select hospital_code, operation_no from operation where hospital_code = ? and " +
            "admission_no in (select admission_no from admission where hospital_code = ? and patient_no = ?)";

    public OperationValidator() throws DocumentException, SQLException, TransformerConfigurationException,
        TransformerException {
        init();
    }

    private void init() throws DocumentException, SQLException, TransformerConfigurationException, TransformerException {
        EcdbcDataSource dataSource = EcdbcDataSource.getInstance();
        Document doc = createValidationRules(dataSource.getEngine());

        rules = new ArrayList<ValidationRule>();

        conn = dataSource.getConnection();

        Element root = doc.getRootElement();

        // Each rule element supplies a type attribute, a name, and query and message children.
        for (Iterator it = root.elementIterator("rule"); it.hasNext();) {
            Element el = (Element) it.next();

            int type;
            String msgPrefix;
            String typeName = el.attributeValue("type");

            // Maps the type to a level and a message prefix: mandatory gives 0 "(m) ", helper 1
            // "(h) ", info 2 "(i) ", and any other value 3 "(s) ". For example, a helper rule with
            // message Missing date is stored as "(h) Missing date".
            if (typeName.equals("mandatory")) {
                type = 0;
                msgPrefix = "(m) ";
            } else
                if (typeName.equals("helper")) {
                    type = 1;
                    msgPrefix = "(h) ";
                } else
                    if (typeName.equals("info")) {
                        type = 2;
                        msgPrefix = "(i) ";
                    } else {
                        type = 3;
                        msgPrefix = "(s) ";
                    }

            try {
                // The query must take the hospital code as parameter 1 and the operation number as
                // parameter 2, matching what validateOperation binds.
                PreparedStatement stat = conn.prepareStatement(el.element("query").getText());
                rules.add(new ValidationRule(el.attributeValue("name"), type,
                    msgPrefix + el.element("message").getTextTrim(), stat));
            } catch (SQLException ex) {
                ex.printStackTrace();
                System.out.print(el.element("query").getText());
                // When a query cannot be prepared, the connection is closed and the error
                // rethrown, so construction fails and no validator keeps an open connection.
                try {
                    conn.close();
                } catch (SQLException closeEx) {
                    closeEx.printStackTrace();
                }
                throw ex;
            }
        }

        statOperationSetValid = conn.prepareStatement(sqlOperationSetValid);
        statPatientGetIDs = conn.prepareStatement(sqlPatientGetIDs);
        operationIDList = new ArrayList<OperationID>();
    }

    /**
     * The engine name is passed to the stylesheet as the XSLT parameter engine; the transformed
     * document is what init reads the rules from.
     */
    private Document createValidationRules(String engine) throws DocumentException,
        TransformerConfigurationException, TransformerException {

        SAXReader saxReader = new SAXReader();
        InputStream in = getClass().getResourceAsStream(documentFileName);
        DocumentSource source = new DocumentSource(saxReader.read(in));
        in = getClass().getResourceAsStream(stylesheetFileName);
        DocumentSource style = new DocumentSource(saxReader.read(in));

        Transformer transformer = TransformerFactory.newInstance().newTransformer(style);
        transformer.setParameter("engine", engine);
        DocumentResult result = new DocumentResult();
        transformer.transform(source, result);

        return result.getDocument();
    }

    /**
     * Stores the flag as the text t or f and clears the parameters so the next call starts
     * unbound.
     */
    private void setValid(OperationID id, boolean val) throws SQLException {
        if (val)
            statOperationSetValid.setString(1, "t");
        else
            statOperationSetValid.setString(1, "f");

        statOperationSetValid.setString(2, id.getHospitalCode());
        statOperationSetValid.setInt(3, id.getOperationNo());
        statOperationSetValid.executeUpdate();
        statOperationSetValid.clearParameters();
    }

    /**
     * Funkcja sprawdza poprawność danych w danej operacji.
     * <br>
     *
     * @param operationID Identyfikator operacji
     * @return Kolejne komunikaty dla niespełnionych warunków walidacyjnych,
     *         oznaczone poziomami ważności, lub null jeżeli dane są poprawne.
     * @throws SQLException Wyjątek rzucany jeżeli wystąpi błąd połączenia z bazą danych
     * @see ValidationRule
     */

    public synchronized String validateOperation(OperationID operationID) throws SQLException {
        // A rule fails when its query returns no row or its first column is f; any other first
        // value passes. Rules of every level, info included, make the operation invalid. Messages
        // are joined with newlines, so two failed rules give "(m) A\n(i) B\n".
        String result = "";
        boolean valid = true;
        for (Iterator it = rules.iterator(); it.hasNext();) {
            ValidationRule rule = (ValidationRule) it.next();
            rule.getQuery().setString(1, operationID.getHospitalCode());
            rule.getQuery().setInt(2, operationID.getOperationNo());
            try {
                ResultSet rs = rule.getQuery().executeQuery();
                if (!rs.next()) {
                    valid = false;
                    result += rule.getMessage() + "\n";
                } else {
                    if (rs.getString(1).equals("f")) {
                        valid = false;
                        result += rule.getMessage() + "\n";
                    }
                }
                rs.close();
            } catch (SQLException e) {
                System.out.println(rule.getQuery());
                System.out.println(rule.getMessage());
                // Logs which rule failed and rethrows, so the operation's valid flag is not
                // updated.
                throw e;
            }
            rule.getQuery().clearParameters();
        }

        // The flag is written before returning, whether or not any rule failed.
        setValid(operationID, valid);

        return valid ? null : result;
    }

    /**
     * Funkcja sprawdza poprawność danych wszystkich operacji podanego pacjenta.
     * Walidacja operacji polega na sprawdzaniu czy dane spełniają warunki walidacji<br>
     *
     * @param patientID Identyfikator pacjenta
     * @throws SQLException Wyjątek rzucany jeżeli wystąpi błąd połączenia z bazą danych
     * @see ValidationRule
     */
    public synchronized void validatePatient(PatientID patientID) throws SQLException {
        statPatientGetIDs.setString(1, patientID.getHospitalCode());
        statPatientGetIDs.setString(2, patientID.getHospitalCode());
        statPatientGetIDs.setInt(3, patientID.getPatientNo());
        ResultSet rs = statPatientGetIDs.executeQuery();
        // All ids are read and the result set is closed before any rule runs on the same
        // connection.
        while (rs.next()) {
            operationIDList.add(new OperationID(rs.getString("hospital_code"), rs.getInt("operation_no")));
        }
        rs.close();
        statPatientGetIDs.clearParameters();
        for (Iterator it = operationIDList.iterator(); it.hasNext();) {
            validateOperation((OperationID) it.next());
        }
        operationIDList.clear();
    }

    /**
     * Closing the connection also ends the statements prepared on it; the validator cannot be used
     * afterwards.
     */
    public void dispose() throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }
}
