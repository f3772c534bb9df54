/*
 * Builds a list of a path's start position, its points and its end position, and rounds each to
 * the given digits. It prints the list, removes every position whose x/y repeats an earlier one,
 * and prints the result.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.util.ArrayList;
import java.util.List;

public class GarminMapGenerator {

	public static String normalizePath(Path path, int digits) {
		StringBuffer sbRes = new StringBuffer();
		List<Position3D> list=new ArrayList<Position3D>();
		list.add(path.getStartPoint().getPosition());
		List<Position3D> points = path.getPoints();
		list.addAll(points);
		list.add(path.getEndPoint().getPosition());
		for (Position3D position3D : list) {
			position3D.roundToDigits(digits);
		}
		for (Position3D position3D : list) {
			System.out.println(position3D.toString());
		}
		System.out.println("----");
		// drop every position whose x/y already occurs earlier in the list
		for (int i=list.size()-1;i>0;i--) {
			Position3D pos1 = list.get(i);
			boolean bFoundDuplicate=false;
			for (int j=0; j<i && !bFoundDuplicate; j++) {
				Position3D pos2 = list.get(j);
				if (pos1.getX()==pos2.getX() && pos1.getY()==pos2.getY()) {
					bFoundDuplicate=true;
				}
			}
			if (bFoundDuplicate) {
				list.remove(i);
			}
		}
		System.out.println("Nach Normalisierung ----");
		for (int i=0; i<list.size();i++) {
			System.out.println(list.get(i).toString());
		}

		return sbRes.toString();
	}

}
