package com.dorratra.introscope.agent.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorratra.diagnos.cmp.directives.FlagName;
import com.dorratra.diagnos.cmp.directives.TracerGroup;
import com.dorratra.diagnos.cmp.directives.TracerName;
import com.dorratra.diagnos.cmp.log.NullCompilerLog;
import com.dorratra.diagnos.cmp.tracer.MethodTracer;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.example.HostExample;
import com.dorratra.introscope.agent.db.directives.DatabaseDirectiveInfo;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfo;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The plug-in's jobs, run through the example host (one start per JVM, a new delegate per test). */
class DatabaseJobsTest {

	/**
	 * JUnit creates this static folder once for the class and deletes it after the last test; the
	 * plug-in's dynamicDB directory is created inside it.
	 */
	@TempDir
	static File folder;

	/**
	 * Started once in startHost and shared by every test; tests reach the plug-in only through
	 * restart, exportPbd, importPbd and the service, transformer and agent fields.
	 */
	static HostExample.Host host;

	/**
	 * Class and method that every directive in these tests is placed on.
	 */
	static IClassName sample;

	static IMethodName work;

	/**
	 * Delegate of the current start; newStart replaces it, and so do tests that restart partway
	 * through.
	 */
	DatabaseQueryDelegate db;

	/**
	 * JUnit injects a static TempDir field before BeforeAll methods run, so folder is already set
	 * here.
	 */
	@BeforeAll
	static void startHost() throws Exception {
		host = HostExample.start(folder);
		sample = ClassName.getClassName(HostExample.Sample.class.getName());
		// A JVM method descriptor: one int parameter and an int return.
		work = MethodName.getMethodName("work(I)I");
	}

	/** The plug-in points Derby's JVM-wide log at the temporary folder, which goes away after this class. */
	@AfterAll
	static void forgetDerbyLog() {
		System.clearProperty("derby.stream.error.file");
	}

	/**
	 * A new start before each test, so directives added by one test are not seen by the next.
	 */
	@BeforeEach
	void newStart() {
		db = host.restart();
	}

	/**
	 * The overload without a label gets the default temporary label; the 1 after the group gives a
	 * temporary directive, as addsTemporaryAndPermanentDirectives checks.
	 */
	private InstrumentationInfoResult addTemporary(String resource, String group) {
		return db.addInstrumentation(sample, work, resource, "DynamicBlamePointTracer", group, 1, 0, null, null);
	}

	/**
	 * Same call with an explicit label and 0 in place of the 1, which the tests expect to give a
	 * permanent directive.
	 */
	private InstrumentationInfoResult addPermanent(String label, String resource, String group) {
		return db.addInstrumentation(sample, work, label, resource, "DynamicBlamePointTracer", group, 0, 0, null, null);
	}

	/**
	 * A null collection becomes an empty list, so callers can use size and get without a null
	 * check; the raw collection is copied into a typed list unchecked.
	 */
	private static List<DatabaseDirectiveInfo> directives(DynamicDirectivesResult result) {
		Collection c = result.getDynamicDirectiveCollection();
		return c == null ? new ArrayList<DatabaseDirectiveInfo>() : new ArrayList<DatabaseDirectiveInfo>(c);
	}

	@Test
	void databaseIsCreatedAndEmptiedOnANewStart() {
		assertTrue(new File(folder, "dynamicDB").isDirectory());
		assertTrue(host.service.isEnabled());
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		assertEquals(1, directives(db.getDynamicDirectiveCollection()).size());
		// Restarting drops even the permanent directive added above, which shows that each start
		// empties the database.
		db = host.restart();
		assertTrue(directives(db.getDynamicDirectiveCollection()).isEmpty());
	}

	@Test
	void failedDatabaseStartIsReportedAsFailure() {
		// ConnectionManager's path is static, so it is saved here and restored in finally to keep
		// later tests working.
		String path = host.transformer.getCompilerLog().ICompilerLog_getPath();
		try {
			// The path lies under a folder that does not exist, so initialize must return false
			// and leave ConnectionManager uninitialized.
			ConnectionManager.setPath(new File(folder, "missing/AutoProbe.log").getPath());
			assertFalse(new DatabaseQueryDelegate().initialize(host.transformer));
			assertFalse(ConnectionManager.Instance().isInitialized());
		} finally {
			ConnectionManager.setPath(path);
		}
	}

	@Test
	void databaseStartWithoutALogPathIsReportedAsFailure() {
		String path = host.transformer.getCompilerLog().ICompilerLog_getPath();
		try {
			// Same failure check with no path at all.
			ConnectionManager.setPath(null);
			assertFalse(new DatabaseQueryDelegate().initialize(host.transformer));
			assertFalse(ConnectionManager.Instance().isInitialized());
		} finally {
			ConnectionManager.setPath(path);
		}
	}

	@Test
	void addsTemporaryAndPermanentDirectives() {
		InstrumentationInfoResult temporary = addTemporary("Sample|work", "SampleGroup");
		assertEquals(0, temporary.getStatus());
		// The first info describes the directive just added.
		InstrumentationInfo info = (InstrumentationInfo) temporary.getInstrumentationInfos().get(0);
		assertEquals("@Temporary Label Prefix@", info.getLabelName());
		assertEquals("SampleGroup", info.getGroupName());
		assertTrue(info.isTemporary() && info.isActive());

		assertEquals(0, addPermanent("Kept", "Sample|kept", "KeptGroup").getStatus());
		DatabaseDirectiveInfo kept = directives(db.getDynamicDirectiveCollectionByLabel("Kept")).get(0);
		assertTrue(kept.isPermanent());
		// The stored tracer type is BlamePointTracer even though the directive was added as
		// DynamicBlamePointTracer.
		assertEquals("BlamePointTracer", kept.getTracerType());
	}

	@Test
	void permanentDirectiveReplacesTemporaryDuplicate() {
		addTemporary("Sample|work", "SampleGroup");
		// Same resource and group as the temporary directive, with a label.
		InstrumentationInfoResult result = addPermanent("Kept", "Sample|work", "SampleGroup");
		List<InstrumentationInfo> infos = result.getInstrumentationInfos();
		assertEquals(2, infos.size());
		// The result lists two infos and the second is inactive; only one row, the permanent one,
		// stays in the database.
		assertFalse(infos.get(1).isActive());
		List<DatabaseDirectiveInfo> left = directives(db.getDynamicDirectiveCollection());
		assertEquals(1, left.size());
		assertTrue(left.get(0).isPermanent());
	}

	@Test
	void directiveTheAgentRejectsIsDeactivated() {
		// An unknown tracer name gives a nonzero status, and no directive is stored.
		InstrumentationInfoResult result = db.addInstrumentation(sample, work, "Bad", "Sample|bad", "Not A Tracer", "G", 1, 0, null, null);
		assertEquals(113, result.getStatus());
		assertTrue(directives(db.getDynamicDirectiveCollection()).isEmpty());
	}

	@Test
	void listsDirectivesAllByIdByLabelAndByClassAndMethod() {
		// The test reads the new directive's id from getLineNumber.
		int id = ((InstrumentationInfo) addTemporary("Sample|work", "SampleGroup").getInstrumentationInfos().get(0)).getLineNumber();
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		assertEquals(2, directives(db.getDynamicDirectiveCollection()).size());
		assertEquals("Sample|work", directives(db.getDynamicDirectiveById(id)).get(0).getResourceName());
		// A lookup of an id that does not exist reports an error instead of an empty collection.
		assertTrue(db.getDynamicDirectiveById(id + 100).isError());
		List<DatabaseDirectiveInfo> byLabel = directives(db.getDynamicDirectiveCollectionByLabel("Kept"));
		assertEquals(1, byLabel.size());
		assertEquals("Sample|kept", byLabel.get(0).getResourceName());
		// Both directives are on sample.work, so the class-and-method lookup returns both.
		assertEquals(2, directives(db.getDynamicDirectiveCollectionByClassMethod(sample, work)).size());
	}

	/** Runs one SQL statement on the plug-in's database; a query gives its first int. */
	private static int sql(String statement) {
		// A one-element array lets the anonymous transaction write the result into a local; it
		// stays 0 for statements that return no result set.
		int[] first = new int[1];
		new CompilerLogDatabaseTransaction(ConnectionManager.Instance()) {
			protected void defineTransaction() throws SQLException {
				PreparedStatement s = getPreparedStatement(statement);
				// execute returns true only when the statement gives a result set, so updates skip
				// reading.
				if (s.execute()) {
					ResultSet rs = s.getResultSet();
					// Assumes at least one row; a count query always gives exactly one.
					rs.next();
					first[0] = rs.getInt(1);
				}
			}
		}.executeTransaction();
		return first[0];
	}

	@Test
	void listsAndMakesPermanentAConditionalInheritedDirective() {
		// The stand-in transformer applies no inherited directive, so the stored row is turned active again.
		db.addInstrumentation(sample, work, "Cond", "Sample|cond", "DynamicBlamePointTracer", "CondGroup", 1, 6, sample, work);
		sql("update directive set is_active = 0 where label = 'Cond'");
		// Listing by label still finds the row after the update.
		assertEquals(1, directives(db.getDynamicDirectiveCollectionByLabel("Cond")).size());
		assertFalse(db.makePermanent("Cond").isError());
		DatabaseDirectiveInfo info = directives(db.getDynamicDirectiveCollectionByLabel("Cond")).get(0);
		assertTrue(info.isPermanent());
		assertEquals(2, info.getDirectiveType());
	}

	@Test
	void relabelsADirective() {
		addTemporary("Sample|work", "SampleGroup");
		// assignLabel moves the temporary directive to "Mine"; the result maps each label to its
		// infos, the new label active and the default temporary label inactive.
		Map labels = db.assignLabel(sample, work, "Mine", "Sample|work", "DynamicBlamePointTracer", "SampleGroup").getIntrumentationInfo();
		assertTrue(((InstrumentationInfo) ((List) labels.get("Mine")).get(0)).isActive());
		assertFalse(((InstrumentationInfo) ((List) labels.get("@Temporary Label Prefix@")).get(0)).isActive());
		assertEquals(1, directives(db.getDynamicDirectiveCollectionByLabel("Mine")).size());
	}

	@Test
	void makesALabelPermanent() {
		db.addInstrumentation(sample, work, "Mine", "Sample|work", "DynamicBlamePointTracer", "SampleGroup", 1, 0, null, null);
		assertFalse(db.makePermanent("Mine").isError());
		DatabaseDirectiveInfo info = directives(db.getDynamicDirectiveCollectionByLabel("Mine")).get(0);
		assertTrue(info.isPermanent());
		assertEquals("BlamePointTracer", info.getTracerType());
	}

	@Test
	void turnsGroupsOffAndOnAndListsThem() {
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		// SampleGroup is used by no directive in this test, yet setGroupDirective still returns an
		// info for it.
		GroupInstrumentationInfo off = (GroupInstrumentationInfo) db.setGroupDirective("SampleGroup", false, 1).getIntrumentationInfo().get("SampleGroup");
		assertFalse(off.isActive());
		assertTrue(((GroupInstrumentationInfo) db.setGroupDirective("SampleGroup", true, 1).getIntrumentationInfo().get("SampleGroup")).isActive());
		Map groups = db.getGroupsDirectives().getIntrumentationInfo();
		// KeptGroup from the directive plus SampleGroup from the group calls above.
		assertEquals(2, groups.size());
		assertTrue(((GroupInstrumentationInfo) groups.get("KeptGroup")).isPermanent());
	}

	@Test
	void removesADirective() {
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		// Removal names the stored tracer type, BlamePointTracer, not the Dynamic name used when
		// adding.
		InstrumentationInfoResult removed = db.removeInstrumentation(sample, work, "Sample|kept", "BlamePointTracer", "KeptGroup", false);
		assertFalse(((InstrumentationInfo) removed.getInstrumentationInfos().get(0)).isActive());
		assertTrue(directives(db.getDynamicDirectiveCollection()).isEmpty());
	}

	@Test
	void givesInstrumentationInfoByClassGroupAndLabel() {
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		addTemporary("Sample|work", "SampleGroup");
		assertEquals(2, db.getInstrumentationInfo(sample, work, false).getInstrumentationInfos().size());
		List byGroup = db.getInstrumentationInfoByGroup("KeptGroup", false).getInstrumentationInfos();
		assertEquals(1, byGroup.size());
		assertEquals("Kept", ((InstrumentationInfo) byGroup.get(0)).getLabelName());
		assertEquals(1, ((List) db.getInstrumentationInfoByLabel("Kept", false).getIntrumentationInfo().get("Kept")).size());
		// A null label lists the labels; the default temporary label is absent even though a
		// temporary directive was added.
		assertEquals(java.util.Set.of("Kept"), db.getInstrumentationInfoByLabel(null, false).getLabels());
	}

	@Test
	void listsMethodCallsOfAMethodAndOfAMetric() {
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		assertTrue(db.getMethodCalls(sample, work).getMethodCalls().toString().contains("java.lang.Math.max(II)I"));
		assertTrue(db.getMethodCalls("Sample|kept").getMethodCalls().toString().contains("java.lang.String.length()I"));
		// An unknown resource gives an empty list of calls, not an error.
		assertTrue(db.getMethodCalls("Sample|none").getMethodCalls().isEmpty());
	}

	@Test
	void statusCodeTellsWhichDirectivesExist() {
		// The code is read with no directive, then after a permanent and after a temporary one;
		// each step yields a larger value.
		assertEquals(1, db.getDynamicInstrumentationStatusCode(false));
		addPermanent("Kept", "Sample|kept", "KeptGroup");
		assertEquals(7, db.getDynamicInstrumentationStatusCode(false));
		addTemporary("Sample|work", "SampleGroup");
		assertEquals(15, db.getDynamicInstrumentationStatusCode(false));
	}

	@Test
	void exportsPbdLinesAndImportsThemAsPermanentDirectives() {
		db.addInstrumentation(sample, work, "Mine", "Sample|work", "DynamicBlamePointTracer", "SampleGroup", 1, 0, null, null);
		List<String> lines = host.exportPbd("Mine", false);
		assertEquals(List.of("TraceOneMethodWithlabelOfClass: " + sample + " work(I)I \"Mine\" SampleGroup DynamicBlamePointTracer \"Sample|work\""), lines);
		// The same label exported with true gives no lines, while the group states are exported
		// under DynamicGroups with true.
		assertTrue(host.exportPbd("Mine", true).isEmpty());
		db.setGroupDirective("SampleGroup", false, 0);
		List<String> groupLines = host.exportPbd("DynamicGroups", true);
		assertTrue(groupLines.contains("TurnOff: SampleGroup"));
		// A new start empties the database, so everything checked below comes from the import
		// alone.
		db = host.restart();
		host.importPbd(lines);
		host.importPbd(groupLines);
		DatabaseDirectiveInfo imported = directives(db.getDynamicDirectiveCollectionByLabel("Mine")).get(0);
		assertTrue(imported.isPermanent());
		assertEquals("Sample|work", imported.getResourceName());
		assertEquals("SampleGroup", imported.getGroupName());
		GroupInstrumentationInfo group = (GroupInstrumentationInfo) db.getGroupsDirectives().getIntrumentationInfo().get("SampleGroup");
		// An id above zero shows the imported group state was stored as a row, kept permanent and
		// turned off.
		assertTrue(group.getId() > 0 && group.isPermanent() && !group.isActive());
	}

	@Test
	void compilerLogWritesClassesMethodsAndTracers() throws Exception {
		// The log writes into the plug-in's database; parsing a class with DGClass feeds it the
		// class's methods and their calls.
		DGCompilerMemoryLog log = new DGCompilerMemoryLog(host.agent);
		DGClass cls = new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(HostExample.Sample.class, Integer.MAX_VALUE, null)), log);
		log.ICompilerLog_logClassTraced(sample.getContainerAndPackageAndNameString());
		IModeledMethod method = cls.getMethods().stream().filter(m -> m.getMethodName().equals(work)).findFirst().get();
		log.ICompilerLog_logMethodTracer(method, 0, new MethodTracer(ClassName.getClassName("LogTracer"), TracerName.getTracerName("LogTracer"),
				"Log|res", new TracerGroup(FlagName.getFlagName("LogGroup")), "test"));
		// suggestFlush writes the buffered entries, so the queries below can see them.
		log.ICompilerLog_suggestFlush();
		List infos = db.getInstrumentationInfoByGroup("LogGroup", true).getInstrumentationInfos();
		assertEquals(1, infos.size());
		InstrumentationInfo info = (InstrumentationInfo) infos.get(0);
		assertEquals(sample.toString(), info.getClassName());
		assertEquals("work(I)I", info.getMethodName());
		assertEquals("Log|res", info.getResourceName());
		assertTrue(db.getMethodCalls("Log|res").getMethodCalls().toString().contains("java.lang.Math.max(II)I"));
	}

	@Test
	void compilerLogReplacesTheCallsOfAMethodLoggedAgain() throws Exception {
		// The same class is parsed and flushed twice, each time with a new log.
		for (int i = 0; i < 2; i++) {
			DGCompilerMemoryLog log = new DGCompilerMemoryLog(host.agent);
			new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(HostExample.Sample.class, Integer.MAX_VALUE, null)), log);
			log.ICompilerLog_suggestFlush();
		}
		// The count stays at the number of calls in work(I)I, so the second log replaced the first
		// log's rows instead of adding a second set.
		assertEquals(3, sql("select count(*) from methodcall join method on methodcall.method_id = method.method_id where method.method_name = 'work(I)I'"));
	}

	@Test
	void compilerLogWritesItsBufferedEntriesWhenClosed() throws Exception {
		DGCompilerMemoryLog log = new DGCompilerMemoryLog(host.agent);
		DGClass cls = new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(HostExample.Sample.class, Integer.MAX_VALUE, null)), log);
		IModeledMethod method = cls.getMethods().stream().filter(m -> m.getMethodName().equals(work)).findFirst().get();
		log.ICompilerLog_logMethodTracer(method, 0, new MethodTracer(ClassName.getClassName("LogTracer"), TracerName.getTracerName("LogTracer"),
				"Log|closed", new TracerGroup(FlagName.getFlagName("ClosedGroup")), "test"));
		// close writes the buffered tracer entry without a suggestFlush call.
		log.ICompilerLog_close();
		assertEquals(1, db.getInstrumentationInfoByGroup("ClosedGroup", true).getInstrumentationInfos().size());
	}

	@Test
	void deepInheritanceHelperRedefinesEachRootOfAnAnnotation() throws Exception {
		IClassName annotation = ClassName.getClassName("java.lang.Deprecated");
		// Two roots for the same annotation; the helper redefines them off the test thread, so the
		// test polls for the second one.
		DeepInheritanceHelper.getInstance().noticeFoundAnnotationRoot(ClassName.getClassName("java.util.AbstractSet"), annotation);
		DeepInheritanceHelper.getInstance().noticeFoundAnnotationRoot(ClassName.getClassName("java.util.AbstractQueue"), annotation);
		// Waits at most five seconds, checking every 50 ms, and leaves the loop as soon as the
		// class shows up as redefined.
		long end = System.currentTimeMillis() + 5000;
		while (!host.transformer.getRedefinedClasses().contains("java.util.AbstractQueue") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(host.transformer.getRedefinedClasses().contains("java.util.AbstractQueue"));
	}

	@Test
	void deepInheritanceHelperFindsTheRootOfASubclass() throws Exception {
		IClassName root = ClassName.getClassName("java.util.AbstractList");
		DGClass arrayList = new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(ArrayList.class, Integer.MAX_VALUE, null)), new NullCompilerLog());
		DGClass sampleClass = new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(HostExample.Sample.class, Integer.MAX_VALUE, null)),
				new NullCompilerLog());
		DeepInheritanceHelper helper = DeepInheritanceHelper.getInstance();
		// Before the root is noticed the request is refused; after it, ArrayList, a subclass of
		// AbstractList, matches and Sample does not.
		assertFalse(helper.addInheritanceMatchRequest(arrayList, root));
		helper.noticeFoundRoot(root);
		assertTrue(helper.addInheritanceMatchRequest(arrayList, root));
		assertFalse(helper.addInheritanceMatchRequest(sampleClass, root));
		long end = System.currentTimeMillis() + 5000;
		while (!host.transformer.getRedefinedClasses().contains("java.util.AbstractList") && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(host.transformer.getRedefinedClasses().contains("java.util.AbstractList"));
	}

	@Test
	void classCacheFindsEntriesByTheKeyTheyWereAddedWith() throws Exception {
		IClassName key = ClassName.getClassName("a.b.Cached");
		// The class cache is an aging map: a lookup with the same key gives the value back, and
		// any other key gives null.
		DeepInheritanceHelper.getInstance().getClassCache().addAged(key, "value");
		assertEquals("value", DeepInheritanceHelper.getInstance().getClassCache().getAged(key));
		assertNull(DeepInheritanceHelper.getInstance().getClassCache().getAged(ClassName.getClassName("a.b.Other")));
	}
}
