package velmeria.ecm.vaultloadertool.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velmeria.ecm.vaultloadertool.LoaderRun.id;
import static velmeria.ecm.vaultloadertool.LoaderRun.log;
import static velmeria.ecm.vaultloadertool.LoaderRun.newDir;
import static velmeria.ecm.vaultloadertool.LoaderRun.read;
import static velmeria.ecm.vaultloadertool.LoaderRun.vault;
import static velmeria.ecm.vaultloadertool.LoaderRun.vaultWithInput;
import static velmeria.ecm.vaultloadertool.LoaderRun.write;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import velmeria.ecm.vaultloadertool.LoaderRun;

/** The loader jobs, run from the command line against the Vault stand-in. */
public class LoaderJobsTest {


    @Test
    public void createAndUpdateDocumentsWriteTheirLogs() throws Exception {
        File dir = newDir("createdocuments");
        LoaderRun.stage("/cd/a.pdf", "content of /cd/a.pdf");
        write(dir, "map.txt", "Title=name__v\nKind=type__v\n");
        write(dir, "docs.csv", "Title,Kind,file\nOne,General,/cd/a.pdf\nTwo,Nope,\n");
        String out = vault(dir, "-createdocuments", "-csv", "docs.csv", "-m", "map.txt", "-includeFields");
        // The job number is captured because the failure log is looked up by the name
        // failure_log_<n>, while the success log is found by its prefix alone.
        Matcher job = Pattern.compile("Errors Encountered while processing Job (\\d+)").matcher(out);
        assertTrue(out, job.find());
        String success = log(dir, "success_log");
        // With -includeFields the header lists the mapped Vault field names, not the CSV's Title
        // and Kind, after responseStatus and id, followed by the file column.
        assertTrue(success, success.startsWith("\"responseStatus\",\"id\",\"name__v\",\"type__v\",\"file\""));
        assertTrue(success, success.contains("\"One\",\"General\",\"/cd/a.pdf\""));
        assertTrue(log(dir, "failure_log_" + job.group(1)).contains("Document type [Nope] does not exist."));

        // Row 1 of the success log is document One, since row 0 is the header; its id keys the
        // update CSV.
        write(dir, "upd.csv", "id,title__v\n" + id(success, 1) + ",Updated\n");
        vault(dir, "-updatedocuments", "-csv", "upd.csv", "-documentmigrationmode");
        vault(dir, "-exportdocuments", "-csv", "out.csv", "-columns", "id,title__v");
        // The update is checked through an export of id and title__v rather than through the
        // update job's own logs.
        assertTrue(read(new File(dir, "out.csv")).contains("\"" + id(success, 1) + "\",\"Updated\""));

        // -recordmigrationmode belongs to object records, so the document create job answers
        // Option not supported. for the same CSV.
        out = vault(dir, "-createdocuments", "-csv", "docs.csv", "-recordmigrationmode");
        assertTrue(out, out.contains("Option not supported."));
    }

    /**
     * The user is created first so the viewer role column can name it; both CSV rows share
     * external_id__v vr1, so -createdvr gives one document with versions 0.1 and 1.0, and row 1 of
     * its log holds that document's id.
     */
    @Test
    public void versionsRenditionsAndDocumentsWithVersionsAndRoles() throws Exception {
        File dir = newDir("versions");
        LoaderRun.stage("/vr/a.pdf", "content of /vr/a.pdf");
        write(dir, "users.csv", "user_name__v\nvr.user\n");
        vault(dir, "-createusers", "-csv", "users.csv");
        write(dir, "dvr.csv", "name__v,type__v,external_id__v,file,major_version_number__v,minor_version_number__v,viewer__v.users\n"
                + "DVR,General,vr1,/vr/a.pdf,0,1,vr.user\nDVR,General,vr1,/vr/a.pdf,1,0,\n");
        vault(dir, "-createdvr", "-csv", "dvr.csv");
        // The dvr job's log is the newest, so it is the one read; the users job's log is deleted
        // along with it.
        String doc = id(log(dir, "success_log"), 1);

        write(dir, "ver.csv", "id,file\n" + doc + ",/vr/a.pdf\n");
        vault(dir, "-createversions", "-csv", "ver.csv");
        write(dir, "ren.csv", "id,rendition_type__v,file\n" + doc + ",viewable_rendition__v,/vr/a.pdf\n");
        vault(dir, "-createrenditions", "-csv", "ren.csv");
        // Reading the success log here only clears the version and rendition logs, so the export's
        // log is the one left to read at the end.
        log(dir, "success_log");

        vault(dir, "-exportdocuments", "-csv", "all.csv", "-allversions", "-where", "name__v = 'DVR'",
                "-columns", "id,major_version_number__v,minor_version_number__v");
        // The version added by -createversions appears as 1.1, after 0.1 and 1.0 from the dvr
        // load, all under the same document id.
        assertEquals("\"id\",\"major_version_number__v\",\"minor_version_number__v\"\n\"" + doc + "\",\"0\",\"1\"\n\"" + doc
                + "\",\"1\",\"0\"\n\"" + doc + "\",\"1\",\"1\"\n", read(new File(dir, "all.csv")));
        // Without -csv the export's rows are read from a success log; with -renditions each row
        // carries the role column followed by a path under /exports/.
        vault(dir, "-exportdocuments", "-renditions", "-where", "id = '" + doc + "'", "-columns", "viewer__v.users");
        String export = log(dir, "success_log");
        assertTrue(export, export.contains("\"vr.user\",\"/exports/"));
    }

    /**
     * Two file-less documents R1 and R2 become source and target of one relationship; roles and an
     * attachment then go onto R1 alone.
     */
    @Test
    public void relationshipsRolesAndDocumentAttachments() throws Exception {
        File dir = newDir("relationships");
        LoaderRun.stage("/rel/a.pdf", "content of /rel/a.pdf");
        write(dir, "users.csv", "user_name__v\nrel.user\n");
        vault(dir, "-createusers", "-csv", "users.csv");
        write(dir, "docs.csv", "name__v,type__v\nR1,General\nR2,General\n");
        vault(dir, "-createdocuments", "-csv", "docs.csv");
        String docs = log(dir, "success_log");
        String a = id(docs, 1);
        String b = id(docs, 2);

        write(dir, "rel.csv", "source_doc_id__v,target_doc_id__v,relationship_type__v\n" + a + "," + b + ",related__v\n");
        vault(dir, "-createrelationships", "-csv", "rel.csv");
        String rel = id(log(dir, "success_log"), 1);
        vault(dir, "-exportrelationships", "-csv", "rels.csv", "-where", "source_doc_id__v = '" + a + "'");
        assertTrue(read(new File(dir, "rels.csv")).contains("\"" + rel + "\",\"" + a + "\",\"" + b + "\",\"related__v\""));
        // The export file is removed so that its absence after the next export shows nothing was
        // written once the relationship was deleted.
        new File(dir, "rels.csv").delete();
        write(dir, "delrel.csv", "id\n" + rel + "\n");
        vault(dir, "-deleterelationships", "-csv", "delrel.csv");
        log(dir, "success_log");
        vault(dir, "-exportrelationships", "-csv", "rels.csv", "-where", "source_doc_id__v = '" + a + "'");
        assertFalse(new File(dir, "rels.csv").exists());

        write(dir, "roles.csv", "id,editor__v.users\n" + a + ",rel.user\n");
        vault(dir, "-updateroles", "-csv", "roles.csv");
        vault(dir, "-exportdocuments", "-csv", "roles1.csv", "-where", "id = '" + a + "'", "-columns", "editor__v.users");
        assertTrue(read(new File(dir, "roles1.csv")).contains("\"rel.user\""));
        // -deleteroles reads the same CSV as -updateroles, and the export that follows must no
        // longer list the user.
        vault(dir, "-deleteroles", "-csv", "roles.csv");
        vault(dir, "-exportdocuments", "-csv", "roles2.csv", "-where", "id = '" + a + "'", "-columns", "editor__v.users");
        assertFalse(read(new File(dir, "roles2.csv")).contains("rel.user"));

        write(dir, "att.csv", "document_id__v,file\n" + a + ",/rel/a.pdf\n");
        vault(dir, "-createdocumentattachments", "-csv", "att.csv");
        // The attachment's id comes from row 1 of the create job's success log.
        write(dir, "delatt.csv", "id\n" + id(log(dir, "success_log"), 1) + "\n");
        vault(dir, "-deletedocumentattachments", "-csv", "delatt.csv");
        log(dir, "success_log");
        // After the first delete succeeded, deleting the same attachment id again is reported as
        // errors.
        String out = vault(dir, "-deletedocumentattachments", "-csv", "delatt.csv");
        assertTrue(out, out.contains("Errors Encountered"));
    }

    /**
     * Records of country__v are keyed by code__c through -idParam: update renames A, upsert
     * renames B and adds C, delete removes C, so the export holds A and B only.
     */
    @Test
    public void objectRecordsAreCreatedUpdatedUpsertedAndDeleted() throws Exception {
        File dir = newDir("records");
        write(dir, "create.csv", "name__v,code__c\nRec1,A\nRec2,B\n");
        vault(dir, "-create", "country__v", "-csv", "create.csv", "-recordmigrationmode");
        String created = log(dir, "success_log");
        write(dir, "update.csv", "code__c,name__v\nA,Rec1 changed\n");
        vault(dir, "-update", "country__v", "-csv", "update.csv", "-idParam", "code__c");
        write(dir, "upsert.csv", "code__c,name__v\nB,Rec2 changed\nC,Rec3\n");
        vault(dir, "-upsert", "country__v", "-csv", "upsert.csv", "-idParam", "code__c");
        write(dir, "delete.csv", "code__c\nC\n");
        vault(dir, "-delete", "country__v", "-csv", "delete.csv", "-idParam", "code__c");
        vault(dir, "-export", "country__v", "-csv", "out.csv", "-columns", "code__c,name__v");
        assertEquals("\"code__c\",\"name__v\"\n\"A\",\"Rec1 changed\"\n\"B\",\"Rec2 changed\"\n", read(new File(dir, "out.csv")));

        // -delete -all reads its confirmation from standard input; lower-case yes cancels the job,
        // while Yes on the later call lets it go ahead.
        String out = vaultWithInput(dir, "yes\n", "-delete", "country__v", "-all");
        assertTrue(out, out.contains("Delete all operation cancelled."));
        // out.csv is removed so its absence after the last export shows that country__v is empty.
        assertTrue(new File(dir, "out.csv").delete());
        vaultWithInput(dir, "Yes\n", "-delete", "country__v", "-all");
        // The delete-all job has the highest job number among the unread success logs, so log
        // returns it; it lists the two ids from the create job in row order.
        assertEquals("\"responseStatus\",\"id\"\n\"SUCCESS\",\"" + id(created, 1) + "\"\n\"SUCCESS\",\"" + id(created, 2) + "\"\n",
                log(dir, "success_log"));
        vault(dir, "-export", "country__v", "-csv", "out.csv", "-columns", "code__c");
        assertFalse(new File(dir, "out.csv").exists());

        // study__v is locked for this user, so the same create CSV fails with a permission
        // message.
        out = vault(dir, "-create", "study__v", "-csv", "create.csv");
        assertTrue(out, out.contains("User does not have permissions for locked object [study__v]."));
    }

    /**
     * One product__v record gets an attachment created and deleted, then an owner role assigned
     * and removed; country__v shows an object that refuses attachments.
     */
    @Test
    public void recordAttachmentsAndObjectRoles() throws Exception {
        File dir = newDir("recordattachments");
        LoaderRun.stage("/ra/a.pdf", "content of /ra/a.pdf");
        write(dir, "users.csv", "user_name__v\nra.user\n");
        vault(dir, "-createusers", "-csv", "users.csv");
        write(dir, "create.csv", "name__v\nWith attachment\n");
        vault(dir, "-create", "product__v", "-csv", "create.csv");
        String record = id(log(dir, "success_log"), 1);

        write(dir, "att.csv", "record_id__v,file\n" + record + ",/ra/a.pdf\n");
        vault(dir, "-createattachments", "product__v", "-csv", "att.csv");
        write(dir, "delatt.csv", "id\n" + id(log(dir, "success_log"), 1) + "\n");
        vault(dir, "-deleteattachments", "product__v", "-csv", "delatt.csv");
        assertTrue(log(dir, "success_log").contains("SUCCESS"));
        String out = vault(dir, "-createattachments", "country__v", "-csv", "att.csv");
        assertTrue(out, out.contains("The selected object [country__v] does not allow attachments"));

        write(dir, "roles.csv", "id,owner__v.users\n" + record + ",ra.user\n");
        vault(dir, "-assignobjectroles", "product__v", "-csv", "roles.csv");
        vault(dir, "-export", "product__v", "-csv", "out.csv", "-where", "id = '" + record + "'", "-columns", "owner__v.users");
        assertTrue(read(new File(dir, "out.csv")).contains("\"ra.user\""));
        vault(dir, "-removeobjectroles", "product__v", "-csv", "roles.csv");
        vault(dir, "-export", "product__v", "-csv", "out.csv", "-where", "id = '" + record + "'", "-columns", "owner__v.users");
        assertFalse(read(new File(dir, "out.csv")).contains("ra.user"));
    }

    /**
     * Users and groups follow one pattern: create, update by the id from the success log, then
     * upsert keyed by -idParam, where an existing key is updated and a new one inserted.
     */
    @Test
    public void usersAndGroupsAreCreatedUpdatedAndUpserted() throws Exception {
        File dir = newDir("users");
        write(dir, "users.csv", "user_name__v,user_email__v\nug.one,one@x\nug.two,two@x\n");
        vault(dir, "-createusers", "-csv", "users.csv");
        String one = id(log(dir, "success_log"), 1);
        write(dir, "upd.csv", "id,user_email__v\n" + one + ",new@x\n");
        vault(dir, "-updateusers", "-csv", "upd.csv");
        write(dir, "ups.csv", "user_name__v,user_email__v\nug.two,two2@x\nug.three,three@x\n");
        vault(dir, "-upsertusers", "-csv", "ups.csv", "-idParam", "user_name__v");
        vault(dir, "-exportusers", "-csv", "u.csv", "-columns", "user_name__v,user_email__v");
        String users = read(new File(dir, "u.csv"));
        assertTrue(users, users.contains("\"ug.one\",\"new@x\"") && users.contains("\"ug.two\",\"two2@x\"")
                && users.contains("\"ug.three\",\"three@x\""));
        // Loading users.csv a second time reports errors, since those user names now exist.
        assertTrue(vault(dir, "-createusers", "-csv", "users.csv").contains("Errors Encountered"));

        write(dir, "groups.csv", "label__v,description__v\nUG Group,first\n");
        vault(dir, "-creategroups", "-csv", "groups.csv");
        String group = id(log(dir, "success_log"), 1);
        write(dir, "gupd.csv", "id,description__v\n" + group + ",second\n");
        vault(dir, "-updategroups", "-csv", "gupd.csv");
        write(dir, "gups.csv", "label__v,description__v\nUG Group,third\nUG Other,other\n");
        vault(dir, "-upsertgroups", "-csv", "gups.csv", "-idParam", "label__v");
        vault(dir, "-exportgroups", "-csv", "g.csv", "-columns", "label__v,description__v");
        String groups = read(new File(dir, "g.csv"));
        assertTrue(groups, groups.contains("\"UG Group\",\"third\"") && groups.contains("\"UG Other\",\"other\""));
    }

    /**
     * An -async create returns once the job is submitted, so no success log is written locally
     * until -jobresults fetches the results.
     */
    @Test
    public void asyncJobsAreListedAndTheirResultsDownloaded() throws Exception {
        File dir = newDir("async");
        write(dir, "create.csv", "name__v\nAsync1\n\n");
        String out = vault(dir, "-create", "product__v", "-csv", "create.csv", "-async");
        Matcher job = Pattern.compile("Job (\\d+) submitted.").matcher(out);
        assertTrue(out, job.find());
        assertEquals(0, dir.list((d, n) -> n.startsWith("success_log")).length);

        out = vault(dir, "-jobstatus");
        assertTrue(out, out.contains("ID         Type                      Status"));
        // The job's row holds its id, the type with the object name, the status cut to 15
        // characters as Errors Encounte, and 1 / 1.
        assertTrue(out, Pattern.compile("\n" + job.group(1) + " +CREATE RECORD product__v +Errors Encounte +1 / 1 ").matcher(out).find());
        out = vault(dir, "-jobstatus", job.group(1));
        assertEquals(out, 4, out.split("\n").length);

        // -jobresults writes success, failure and summary files whose names carry the job number.
        vault(dir, "-jobresults", job.group(1));
        assertTrue(log(dir, "success_log_" + job.group(1)).contains("SUCCESS"));
        assertTrue(log(dir, "failure_log_" + job.group(1)).contains("FAILURE"));
        assertTrue(log(dir, "summary_" + job.group(1)).contains("Successes: 1"));
    }
}
