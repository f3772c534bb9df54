/*
 * Host, returned by start, holds the three objects every later step reaches the plug-in through.
 * delegate() asks the service for its current delegate on each call, so after restart it returns
 * the new one, while directivesService() goes through the transformer. In main the steps build on
 * one another: two directives are added, queried several ways, relabeled, made permanent, switched
 * by group and exported. One directive is then removed, the delegate is restarted and the export
 * is read back in. The run ends with a deep-inheritance match of ArrayList against AbstractList
 * and the list of classes the transformer redefined.
 */
package com.dorratra.example;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.db.DatabaseManager;
import com.dorratra.introscope.agent.db.DatabaseQueryDelegate;
import com.dorratra.introscope.agent.db.DeepInheritanceHelper;
import com.dorratra.introscope.agent.db.directives.DatabaseDirectiveInfo;
import com.dorratra.introscope.agent.db.directives.DatabaseDynamicDirectivesService;
import com.dorratra.diagnos.personality.NativePersonality;
import com.dorratra.diagnos.personality.java.classfile.DGClass;
import com.dorratra.introscope.agent.util.ByteClassUtil;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.standin.FileCompilerLog;
import com.dorratra.standin.PbdLineReader;
import com.dorratra.standin.StandInAgent;
import com.dorratra.standin.StandInInstrumentationService;
import com.dorratra.standin.StandInTransformer;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;
import com.dorratra.util.classfile.java.ClassName;
import com.dorratra.util.classfile.java.MethodName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plays the instrumentation agent that loads this plug-in: it makes the stand-in agent,
 * transformer and file compiler log (stubs/), constructs DatabaseManager as the agent would, waits
 * until that registered its DatabaseQueryDelegate (which the stand-in service initializes), then
 * runs the plug-in's jobs on the class Sample and prints each result.
 * Argument: the folder for the compiler log and the database (default: a new temporary folder).
 */
public final class HostExample {

	/** The class the example instruments. */
	public static class Sample {
		/**
		 * main targets this method through the descriptor work(I)I. For example, work(42) returns
		 * 42 + 2 = 44, and work(-5) returns 1 + 2 = 3.
		 */
		public int work(int n) {
			return Math.max(n, 1) + String.valueOf(n).length();
		}
	}

	/** What the host made. */
	public static final class Host {
		public final StandInAgent agent;
		public final StandInTransformer transformer;
		public final StandInInstrumentationService service;

		Host(StandInAgent agent, StandInTransformer transformer, StandInInstrumentationService service) {
			this.agent = agent;
			this.transformer = transformer;
			this.service = service;
		}

		public DatabaseQueryDelegate delegate() {
			// Returns whatever delegate the service holds now; the cast fails if a delegate of
			// another type was registered.
			return (DatabaseQueryDelegate) service.getDelegate();
		}

		/** A new start of the delegate, as DatabaseManager registers it: the database is emptied. */
		public DatabaseQueryDelegate restart() {
			// Earlier references to the old delegate, such as main's db, keep pointing at it,
			// which is why main reassigns db.
			service.addServiceDelegate(new DatabaseQueryDelegate());
			return delegate();
		}

		public DatabaseDynamicDirectivesService directivesService() {
			return (DatabaseDynamicDirectivesService) transformer.getDynamicDirectivesService();
		}

		/** Exports the directives of a label (all labels for null) as PBD lines. */
		public List<String> exportPbd(String label, boolean permanentOnly) {
			final List<String> lines = new ArrayList<String>();
			// Results arrive through the callback one at a time, and those without a PBD line are
			// skipped.
			directivesService().getDynamicInstrumentationPBD(result -> {
				String line = ((DynamicDirectivesResult) result).getPbdLine();
				if (line != null) {
					lines.add(line);
				}
			}, label, permanentOnly, service, NativePersonality.getNativePersonality().getClassSchemaPolicy(), agent.IAgent_getModuleFeedback());
			return lines;
		}

		/** Reads PBD lines back; the plug-in stores each directive as a permanent one. */
		public void importPbd(List<String> lines) {
			for (String line : lines) {
				// Lines are fed in list order under the source name import.
				PbdLineReader.read("import", line, directivesService());
			}
		}
	}

	private HostExample() {
	}

	/** Starts the host with its compiler log (and so the database) in the given folder. */
	public static Host start(File folder) throws Exception {
		StandInAgent agent = new StandInAgent();
		StandInInstrumentationService service = new StandInInstrumentationService("dynamicDB");
		StandInTransformer transformer = new StandInTransformer(agent, service, new FileCompilerLog(new File(folder, "AutoProbe.log")));
		// The agent and the transformer are linked and published through AgentShim before
		// DatabaseManager is constructed. The manager gets the transformer for three of its
		// parameters and null for the last.
		agent.setTransformer(transformer);
		AgentShim.setAgent(agent);
		// The manager object is not kept; the only sign of it checked here is the delegate
		// registered with the service.
		new DatabaseManager(agent, transformer, transformer, transformer, null);
		// Waits at most 30000 ms; null means no delegate arrived in that time.
		if (service.awaitDelegate(30000) == null) {
			throw new IllegalStateException("DatabaseManager did not register its database delegate");
		}
		return new Host(agent, transformer, service);
	}

	public static void main(String[] args) throws Exception {
		File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("dorratra").toFile();
		Host host = start(folder);
		DatabaseQueryDelegate db = host.delegate();
		System.out.println("Database started in " + folder + ", service enabled: " + host.service.isEnabled());
		IClassName sample = ClassName.getClassName(Sample.class.getName());
		IMethodName work = MethodName.getMethodName("work(I)I");

		// The two calls use different overloads: the second adds the label Kept before its metric
		// name Sample|kept. The label, group and metric queries below look up these values.
		print("add temporary", db.addInstrumentation(sample, work, "Sample|work", "DynamicBlamePointTracer", "SampleGroup", 1, 0, null, null));
		print("add permanent", db.addInstrumentation(sample, work, "Kept", "Sample|kept", "DynamicBlamePointTracer", "KeptGroup", 0, 0, null, null));
		print("list all", db.getDynamicDirectiveCollection().getDynamicDirectiveCollection());
		print("list id 1", db.getDynamicDirectiveById(1).getDynamicDirectiveCollection());
		print("list label Kept", db.getDynamicDirectiveCollectionByLabel("Kept").getDynamicDirectiveCollection());
		print("list class and method", db.getDynamicDirectiveCollectionByClassMethod(sample, work).getDynamicDirectiveCollection());
		print("info by class", db.getInstrumentationInfo(sample, work, false).getInstrumentationInfos());
		print("info by group", db.getInstrumentationInfoByGroup("KeptGroup", false).getInstrumentationInfos());
		print("info by label", db.getInstrumentationInfoByLabel("Kept", false).getIntrumentationInfo());
		print("method calls", db.getMethodCalls(sample, work).getMethodCalls());
		print("method calls of metric", db.getMethodCalls("Sample|kept").getMethodCalls());
		print("status code", db.getDynamicInstrumentationStatusCode(false));
		// The label Mine exists only after this call, so makePermanent must follow it.
		print("relabel", db.assignLabel(sample, work, "Mine", "Sample|work", "DynamicBlamePointTracer", "SampleGroup").getIntrumentationInfo());
		print("make label Mine permanent", db.makePermanent("Mine").getIntrumentationInfo());
		print("group off", db.setGroupDirective("SampleGroup", false, 1).getIntrumentationInfo());
		print("group on", db.setGroupDirective("SampleGroup", true, 1).getIntrumentationInfo());
		print("groups", db.getGroupsDirectives().getIntrumentationInfo());
		// Only permanent directives are exported, and the export runs before the removal and the
		// restart, so pbd still holds what those drop.
		List<String> pbd = host.exportPbd(null, true);
		print("export PBD", pbd);
		print("remove", db.removeInstrumentation(sample, work, "Sample|kept", "BlamePointTracer", "KeptGroup", false).getInstrumentationInfos());
		// restart registers a new delegate, so db must be reassigned; the old reference would go
		// on querying the previous one.
		db = host.restart();
		print("after a new start", db.getDynamicDirectiveCollection().getDynamicDirectiveCollection());
		host.importPbd(pbd);
		print("imported", db.getDynamicDirectiveCollection().getDynamicDirectiveCollection());
		IClassName root = ClassName.getClassName("java.util.AbstractList");
		// AbstractList is first noticed as a root. ArrayList's class bytes are then parsed into a
		// DGClass and matched against that root.
		DeepInheritanceHelper.getInstance().noticeFoundRoot(root);
		DGClass arrayList = new DGClass(new ByteArrayInputStream(ByteClassUtil.getBytesForClass(java.util.ArrayList.class, Integer.MAX_VALUE, null)),
				new com.dorratra.diagnos.cmp.log.NullCompilerLog());
		print("ArrayList is a deep instance of root AbstractList", DeepInheritanceHelper.getInstance().addInheritanceMatchRequest(arrayList, root));
		Thread.sleep(500);
		print("classes redefined", host.transformer.getRedefinedClasses());
		// System.exit ends the process even if threads started by the plug-in are still running.
		System.exit(0);
	}

	private static void print(String job, Object result) {
		// Collections are printed element by element, with DatabaseDirectiveInfo entries passed
		// through describe.
		if (result instanceof Collection) {
			List<String> texts = new ArrayList<String>();
			for (Object element : (Collection) result) {
				texts.add(element instanceof DatabaseDirectiveInfo ? describe((DatabaseDirectiveInfo) element) : String.valueOf(element));
			}
			result = texts;
		}
		System.out.println(job + ": " + result);
	}

	private static String describe(DatabaseDirectiveInfo d) {
		// The permanent flag is checked first and the temporary flag second, so a directive with
		// both flags prints as permanent, and one with neither prints as preserved.
		return "#" + d.getLineNumber() + " " + d.getClassName() + " " + d.getMethodName() + " " + d.getTracerType() + " \"" + d.getResourceName() + "\" group="
				+ d.getGroupName() + " label=" + d.getLabel() + (d.isPermanent() ? " permanent" : d.isTemporary() ? " temporary" : " preserved");
	}
}
