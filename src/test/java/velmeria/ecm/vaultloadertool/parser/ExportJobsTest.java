/*
 * Runs complete jobs through LoaderRun.vault, each test in its own fresh folder. It first loads
 * records, users, groups, documents or relationships with create jobs, then exports or validates
 * them and compares the written CSV files or logs. Ids of loaded rows are read back from a create
 * job's success log and fed into later input files, so within a test the create steps must run
 * before the jobs that read them. Exported CSV quotes every value and ends each line with a
 * newline. Refused runs are checked both by their console text and by the missing output file.
 */
package velmeria.ecm.vaultloadertool.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velmeria.ecm.vaultloadertool.LoaderRun.id;
import static velmeria.ecm.vaultloadertool.LoaderRun.log;
import static velmeria.ecm.vaultloadertool.LoaderRun.newDir;
import static velmeria.ecm.vaultloadertool.LoaderRun.read;
import static velmeria.ecm.vaultloadertool.LoaderRun.vault;
import static velmeria.ecm.vaultloadertool.LoaderRun.write;

import java.io.File;

import org.junit.Test;

import velmeria.ecm.vaultloadertool.LoaderRun;

/** The export and validation jobs, run from the command line against the Vault stand-in. */
public class ExportJobsTest {


    @Test
    public void exportsRecordsUsersAndGroups() throws Exception {
        File dir = newDir("export");
        write(dir, "create.csv", "name__v,size__c\nExp1,small\nExp2,large\n");
        vault(dir, "-create", "product__v", "-csv", "create.csv");
        // -where keeps only Exp2. The header starts with id, followed by the loaded columns in
        // order.
        vault(dir, "-export", "product__v", "-csv", "p.csv", "-where", "size__c = 'large'");
        String records = read(new File(dir, "p.csv"));
        assertTrue(records, records.startsWith("\"id\",\"name__v\",\"size__c\"\n") && records.contains("\"Exp2\",\"large\"\n"));
        assertFalse(records, records.contains("Exp1"));
        // -headers writes the header row alone, and -columns chooses and orders the columns.
        vault(dir, "-export", "product__v", "-csv", "h.csv", "-headers", "-columns", "id,name__v");
        assertEquals("\"id\",\"name__v\"\n", read(new File(dir, "h.csv")));

        write(dir, "users.csv", "user_name__v\nexp.user\n");
        vault(dir, "-createusers", "-csv", "users.csv");
        // -noneditable appends created_date__v and modified_date__v after the other columns. The
        // filter leaves exactly one user, so the file has two lines.
        vault(dir, "-exportusers", "-csv", "u.csv", "-where", "user_name__v = 'exp.user'", "-noneditable");
        String users = read(new File(dir, "u.csv"));
        assertTrue(users, users.startsWith("\"id\",\"user_name__v\",\"created_date__v\",\"modified_date__v\"\n"));
        assertEquals(users, 2, users.split("\n").length);

        write(dir, "groups.csv", "label__v\nExp Group\n");
        vault(dir, "-creategroups", "-csv", "groups.csv");
        vault(dir, "-exportgroups", "-csv", "g.csv", "-columns", "label__v");
        assertTrue(read(new File(dir, "g.csv")).contains("\"Exp Group\""));
        // -where is refused for group exports, and no file is written.
        String out = vault(dir, "-exportgroups", "-csv", "g2.csv", "-where", "label__v = 'x'");
        assertTrue(out, out.contains("Flag -where cannot be used with flag -exportgroups"));
        assertFalse(new File(dir, "g2.csv").exists());
    }

    @Test
    public void exportsDocumentsByTypeWithVersionsSourcesAndRenditions() throws Exception {
        File dir = newDir("exportdocuments");
        // The source file is staged first so the Ad row's file column points at something that
        // exists.
        LoaderRun.stage("/ed/a.pdf", "source");
        write(dir, "docs.csv", "name__v,type__v,subtype__v,classification__v,file\n"
                + "Ad,Promotional Piece,Advertisement,Web,/ed/a.pdf\nPlain,General,,,\n");
        vault(dir, "-createdocuments", "-csv", "docs.csv");
        String ad = id(log(dir, "success_log"), 1);
        // A second version of Ad is created from the same file, raising its minor version to 2.
        write(dir, "ver.csv", "id,file\n" + ad + ",/ed/a.pdf\n");
        vault(dir, "-createversions", "-csv", "ver.csv");

        // Only Ad matches all three levels, and its latest minor version number is exported.
        vault(dir, "-exportdocuments", "-csv", "d.csv", "-type", "Promotional Piece", "-subtype", "Advertisement",
                "-classification", "Web", "-columns", "id,name__v,minor_version_number__v");
        assertEquals("\"id\",\"name__v\",\"minor_version_number__v\"\n\"" + ad + "\",\"Ad\",\"2\"\n", read(new File(dir, "d.csv")));
        // -allversions gives one row per version, oldest first; Plain is left out by the type
        // filter.
        vault(dir, "-exportdocuments", "-csv", "v.csv", "-allversions", "-type", "Promotional Piece",
                "-columns", "minor_version_number__v");
        assertEquals("\"minor_version_number__v\"\n\"1\"\n\"2\"\n", read(new File(dir, "v.csv")));

        // Without -csv the result is read from the success log, whose second line ends with the
        // quoted path of the copied source.
        vault(dir, "-exportdocuments", "-source", "-where", "id = '" + ad + "'", "-columns", "id");
        String source = log(dir, "success_log").split("\n")[1];
        // From a line ending in ,"/path", the index of ,"/ plus 2 lands on the slash, and length -
        // 1 drops the closing quote.
        String staged = source.substring(source.indexOf(",\"/") + 2, source.length() - 1);
        assertEquals("source", read(LoaderRun.staged(staged)));

        // Messages are matched exactly, including "Invalid Data" versus "Invalid data".
        String out = vault(dir, "-exportdocuments", "-csv", "x.csv", "-type", "Nope");
        assertTrue(out, out.contains("Invalid Data: Invalid document type specified."));
        out = vault(dir, "-exportdocuments", "-csv", "x.csv", "-type", "General", "-subtype", "Nope");
        assertTrue(out, out.contains("Invalid data: Invalid document subtype specified."));
        out = vault(dir, "-exportdocuments", "-csv", "x.csv", "-type", "Promotional Piece", "-subtype", "Advertisement",
                "-classification", "Nope");
        assertTrue(out, out.contains("Invalid data: Invalid document classification specified."));
        out = vault(dir, "-exportdocuments", "-csv", "x.csv", "-subtype", "Advertisement");
        assertTrue(out, out.contains("Invalid Data: Missing option -type"));
        assertFalse(new File(dir, "x.csv").exists());
    }

    @Test
    public void exportsRelationshipsAndTheDocumentTypeTree() throws Exception {
        File dir = newDir("exportrelationships");
        write(dir, "docs.csv", "name__v,type__v,subtype__v\nSrc,Promotional Piece,Brochure\nDst,General,\n");
        vault(dir, "-createdocuments", "-csv", "docs.csv");
        String docs = log(dir, "success_log");
        write(dir, "rel.csv", "source_doc_id__v,target_doc_id__v,relationship_type__v\n"
                + id(docs, 1) + "," + id(docs, 2) + ",based_on__v\n" + id(docs, 2) + "," + id(docs, 1) + ",based_on__v\n");
        vault(dir, "-createrelationships", "-csv", "rel.csv");
        vault(dir, "-exportrelationships", "-csv", "r.csv", "-type", "Promotional Piece",
                "-columns", "source_doc_id__v,target_doc_id__v");
        assertEquals("\"source_doc_id__v\",\"target_doc_id__v\"\n\"" + id(docs, 1) + "\",\"" + id(docs, 2) + "\"\n",
                read(new File(dir, "r.csv")));

        // With a subtype given, no type-only row appears: the subtype comes first with a blank
        // classification, then one row per classification.
        vault(dir, "-exportdoctypes", "-csv", "t.csv", "-type", "Promotional Piece", "-subtype", "Advertisement");
        assertEquals("\"type__v\",\"subtype__v\",\"classification__v\"\n"
                + "\"Promotional Piece\",\"Advertisement\",\"\"\n\"Promotional Piece\",\"Advertisement\",\"Print\"\n\"Promotional Piece\",\"Advertisement\",\"Web\"\n",
                read(new File(dir, "t.csv")));
    }

    @Test
    public void validateReportsDoctypesObjectsDuplicatesAndFiles() throws Exception {
        File dir = newDir("validate");
        write(dir, "create.csv", "name__v\nVal1\n");
        vault(dir, "-create", "product__v", "-csv", "create.csv");
        // The created record's id serves as a valid product__v value in row A, set against 999 in
        // rows B and C.
        String record = id(log(dir, "success_log"), 1);
        write(dir, "val.csv", "name__v,Kind,subtype__v,classification__v,product__v,country__v.name__v,country__v.code__c,file\n"
                + "A,General,,," + record + ",,,\n"
                + "B,Nope,,,999,,,\n"
                + "C,Nope,,,999,,,\n"
                + "D,Promotional Piece,,,,,,/val/missing.pdf\n"
                + "E,Promotional Piece,Advertisement,,,Nowhere,,\n");
        // The mapping file renames the input column Kind to type__v.
        write(dir, "map.txt", "Kind=type__v\n");
        String out = vault(dir, "-validate", "-csv", "val.csv", "-m", "map.txt", "-output", "report.txt", "-filecheck");
        assertTrue(out, out.contains("Validation complete on 5 row(s)."));
        assertTrue(out, out.contains("8 validation error(s) identified."));
        String report = read(new File(dir, "report.txt"));
        // Nope is used on rows B and C, hence [2]. -filecheck also reports D's file, which was
        // never staged.
        assertTrue(report, report.contains("Doctype Does Not Exist: Nope does not exist [2]"));
        assertTrue(report, report.contains("Missing Subtype for Type: Promotional Piece [1]"));
        assertTrue(report, report.contains("Missing Classification for Subtype: Promotional Piece > Advertisement [1]"));
        assertTrue(report, report.contains("Value 999 for VOF field product__v is an invalid record ID [2]"));
        assertTrue(report, report.contains("Value Nowhere for VOF field country__v.name__v is an invalid lookup [1]"));
        assertTrue(report, report.contains("country__v.name__v is a duplicate column [1]"));
        assertTrue(report, report.contains("country__v.code__c is a duplicate column [1]"));
        assertTrue(report, report.contains("File /val/missing.pdf could not be found"));
    }
}
