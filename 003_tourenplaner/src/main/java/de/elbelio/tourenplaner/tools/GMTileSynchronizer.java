/*
 * Finds regions whose map data files differ between a reference folder and a new folder, and runs
 * one GMTileSynchronizingThread per changed region with at most number_threads running at once.
 * main reads the options into static fields, passes the same arguments to a GMTileGenerator and
 * calls its initData, then testFiles scans the folder and schedules threads by polling every 500
 * ms. compareMaps is a separate helper that keeps only new or changed paths and landmarks.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.RegionMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Compares two versions of the map data (reference and new data folder) and
 * starts a synchronizing thread for every region whose files have changed.
 */
public class GMTileSynchronizer {

  private static GMTileGenerator generator = null;

  private static String productive_dataroot = null;
  private static String ref_dataroot = null;
  private static String new_dataroot = null;
  /**
   * Stays 1 when -use_threads is absent or not an integer.
   */
  private static int number_threads = 1;

  private static String deltatilesroot = null;

  public static void main(String[] args) {

    evaluateArgs(args);

    generator = new GMTileGenerator();
    generator.evaluateArgs(args);
    generator.initData();

    testFiles(args);
  }

  /**
   * Evaluate command line arguments and make sure the data folders end with a
   * separator.
   */
  protected static void evaluateArgs(String[] args) {
    // Prefixes match case-insensitively, but the value after the colon is kept as typed. Unknown
    // arguments are ignored, and a repeated option keeps its last value.
    for (String arg : args) {
      if (arg.toLowerCase().startsWith("-data:")) {
        productive_dataroot = arg.substring("-data:".length());
        System.out.println("Lade Daten von             : "+productive_dataroot);
      } else if (arg.toLowerCase().startsWith("-refdata:")) {
        ref_dataroot = arg.substring("-refdata:".length());
        System.out.println("Bisherige Referenzdaten    : "+ref_dataroot);
      } else if (arg.toLowerCase().startsWith("-newdata:")) {
        new_dataroot = arg.substring("-newdata:".length());
        System.out.println("Zu vergleichende neue Daten: "+new_dataroot);
      } else if (arg.toLowerCase().startsWith("-deltatiles:")) {
        deltatilesroot = arg.substring("-deltatiles:".length());
        System.out.println("Schreibe tiles nach        : "+deltatilesroot);
      } else if (arg.toLowerCase().startsWith("-use_threads:")) {
        String test = arg.substring("-use_threads:".length());
        try {
          number_threads = Integer.parseInt(test);
        } catch (NumberFormatException nfe) {
          System.out.println("Invalid argument use_threads: "+test);
        }
        System.out.println("Verwende Threads           : "+number_threads);
      }
    }
    
    // -refdata, -newdata and -data must all be given, since endsWith runs on each. The trailing
    // separator lets testFiles join file names by plain concatenation.
    if (!ref_dataroot.endsWith("" + File.separatorChar)) {
      ref_dataroot += File.separatorChar;
    }
    if (!new_dataroot.endsWith("" + File.separatorChar)) {
      new_dataroot += File.separatorChar;
    }
    
    if (!productive_dataroot.endsWith("" + File.separatorChar)) {
      productive_dataroot += File.separatorChar;
    }

  }

  private static void testFiles(String[] args) {

    List<String> oldFiles = new ArrayList<String>();
    List<String> newFiles = new ArrayList<String>();

    HashSet<String> hsChangedRegions = new HashSet<String>();

    // Für jede Datei prüfen, ob sie neu ist oder sich ihre Größe geändert hat

    String ignoreFiles[] = { "version.xml", "landmarkreplacements.gz",
        "locationreferences.gz", "locationRegions.gz", "regionborder.gz",
        "rivers.gz", "country.gz", "border.gz", "authorstats.gz", "authors.gz",
        "lake.gz", "importantcities.gz", "authorstatsnew.gz", "versions.gz",
        "qduser.xml", "feedback.gz" };

    File newdatarootDir = new File(new_dataroot);
    // Only the top level of the new folder is scanned. A file counts as changed when it is missing
    // from the reference folder or its byte length differs, so a same-size file with other content
    // counts as unchanged. Names in ignoreFiles are skipped by exact, case-sensitive match.
    for (File newFile : newdatarootDir.listFiles()) {
      boolean bIgnore = false;
      for (String ignoreFile : ignoreFiles) {
        if (ignoreFile.equals(newFile.getName())) {
          bIgnore = true;
        }
      }
      if (bIgnore)
        continue;

      String oldFileName = ref_dataroot + newFile.getName();
      File oldFile = new File(oldFileName);

      String region = null;
      if (oldFile.exists()) {
        if (newFile.length() != oldFile.length()) {
          // Determine, which region has changed
          newFiles.add(newFile.getAbsolutePath());
          oldFiles.add(oldFileName);
          region = getRegionnameFromFilename(newFile.getName());
        }
      } else {
        newFiles.add(newFile.getAbsolutePath());
        oldFiles.add(oldFileName);
        region = getRegionnameFromFilename(newFile.getName());
      }

      // Several files of one region collapse to one set entry; files whose name yields no region
      // are dropped.
      if (region != null) {
        hsChangedRegions.add(region);
      }
    }

    // For every changed region, a synchronizing thread is started

    int availableThread = -1;
    Thread[] threads = new Thread[number_threads];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = null;
    }

    boolean bHabeRegion = false;
    boolean bThreadActive = false;
    // Solange noch Regionen vorhanden sind, neue Threads starten.
    // Bis alle Threads beendet sind.
    do {
      // Prüfe für jeden Thread, ob er arbeitet
      availableThread = -1;
      bThreadActive = false;
      // A slot is free when empty or its thread is NEW or TERMINATED; the last free slot is taken.
      // At most one region starts per pass, so N regions need at least N passes of 500 ms.
      for (int i = 0; i < threads.length; i++) {
        Thread thread = threads[i];
        if (thread == null) {
          availableThread = i;
        } else if (thread.getState() == Thread.State.TERMINATED
            || thread.getState() == Thread.State.NEW) {
          availableThread = i;
        } else {
          bThreadActive = true;
        }
      }
      if (availableThread != -1) {
        // HashSet order is unspecified, so regions start in no fixed order.
        Iterator<String> it = hsChangedRegions.iterator();
        if (it.hasNext()) {
          String region = it.next();
          bHabeRegion = true;

          hsChangedRegions.remove(region);

          System.out.println("Verwende Thread: " + availableThread +
              ", Region: " + region + ", noch vorhandene Regionen: " +
              hsChangedRegions.size());

          Thread t1 = new Thread(
              new GMTileSynchronizingThread(region, ref_dataroot, new_dataroot, args));
          threads[availableThread] = t1;
          t1.start();

        } else {
          // bHabeRegion turns false only in a pass that found a free slot and no regions left; the
          // loop then ends once no thread runs. With number_threads 0 no slot exists and the loop
          // exits after one pass.
          bHabeRegion = false;
        }
      }

      // CPU-Last reduzieren.
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }

    } while (bHabeRegion || bThreadActive);

  }

  /**
   * "berlin_3.gz" and "berlin.gz" both give "berlin"; a name with neither '_' nor '.' gives null,
   * which testFiles skips.
   */
  protected static String getRegionnameFromFilename(String filename) {
    String region = null;
    String test = null;
    // region name is the part before the first '_' or, if missing, before the first '.'
    int idx = filename.indexOf("_");
    if (idx == -1) {
      idx = filename.indexOf(".");
    }
    if (idx != -1) {
      test = filename.substring(0, idx);
    } else {
      System.out.println("Cannot handle '" + filename + "'");
    }

    region = test;
    return region;
  }

  /**
   * Vergleicht eine neue und eine alte Karte. Wege und Landmarks, die
   * unverändert in der alten Karte vorhanden sind, werden aus der neuen Karte
   * entfernt; die neue Karte wird zurückgegeben.
   */
  public static RegionMap compareMaps(RegionMap refMap, RegionMap newMap) {
    // Without a reference map every path and landmark counts as new.
    if (refMap == null) {
      return newMap;
    }

    List<Path> newPaths = newMap.getAllPaths();
    // Walks backwards so removing index i does not shift entries still to be visited. A path is
    // kept when its ID is unknown in refMap or isChanged reports a difference.
    for (int i = newPaths.size() - 1; i >= 0; i--) {
      Path newPath = newPaths.get(i);
      Path refPath = refMap.getPathByID(newPath.getId());
      if (refPath != null && !newPath.isChanged(refPath)) {
        newPaths.remove(i);
      }
    }

    List<Landmark> newMarks = newMap.getAllLandmarks();
    // Landmarks follow the same rule, matched by ID.
    for (int i = newMarks.size() - 1; i >= 0; i--) {
      Landmark newMark = newMarks.get(i);
      Landmark refMark = refMap.getLandmarkByID(newMark.getId());
      if (refMark != null && !newMark.isChanged(refMark)) {
        // Entferne das unveränderte Landmark
        newMarks.remove(i);
      }
    }

    return newMap;
  }

}
