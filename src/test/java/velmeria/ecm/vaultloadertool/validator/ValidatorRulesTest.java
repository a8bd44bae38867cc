/*
 * Feeds Validator.processDoctypes a hand-written Doctype configuration and checks the map it
 * builds. Keys are label paths joined by " > ", and each entry lists the entries one level below
 * it.
 */
package velmeria.ecm.vaultloadertool.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/** processDoctypes: the Doctype configuration turned into the labels input files use. */
public class ValidatorRulesTest {

    @Test
    public void doctypesAreKeyedByTheirLabelPathAndKnowTheirChildren() throws Exception {
        // Each dot-separated part after "Doctype" is one level: type, subtype, classification.
        JSONObject result = (JSONObject) new JSONParser().parse("{\"collection\":["
                + "{\"name\":\"Doctype.a__c\",\"label\":\"Type A\"},"
                + "{\"name\":\"Doctype.a__c.b__c\",\"label\":\"Sub B\"},"
                + "{\"name\":\"Doctype.a__c.b__c.c__c\",\"label\":\"Class C\"},"
                + "{\"name\":\"Doctype.d__c\",\"label\":\"Type D\"}]}");
        Map<String, Validator.Doctype> doctypes = new Validator().processDoctypes(result);
        // Key order follows the input order.
        assertEquals("[Type A, Type A > Sub B, Type A > Sub B > Class C, Type D]", doctypes.keySet().toString());
        assertEquals("Doctype.a__c.b__c", doctypes.get("Type A").children.get(0).name);
        assertEquals("Doctype.a__c.b__c.c__c", doctypes.get("Type A > Sub B").children.get(0).name);
        assertTrue(doctypes.get("Type A > Sub B > Class C").children.isEmpty());
        assertTrue(doctypes.get("Type D").children.isEmpty());
    }
}
