package de.elbelio.tourenplaner.common.tour;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The kilometres each author contributed to a day or tour, and their shares of its length.
 */
public class ContributionList {

	private final LinkedHashMap<String, Double> kmByAuthor = new LinkedHashMap<>();
	private final LinkedHashMap<String, Double> percentByAuthor = new LinkedHashMap<>();

	/**
	 * Adds the length of a path to its author; paths without author are not counted.
	 */
	public void addContribution(String author, double km) {
		if (author == null || author.isEmpty())
			return;
		kmByAuthor.merge(author, km, Double::sum);
	}

	public void addContribution(ContributionList other) {
		for (Map.Entry<String, Double> entry : other.kmByAuthor.entrySet())
			addContribution(entry.getKey(), entry.getValue());
	}

	/**
	 * Computes each author's share of the total length in percent.
	 */
	public void setPercentage(double totalLength) {
		percentByAuthor.clear();
		if (totalLength <= 0)
			return;
		for (Map.Entry<String, Double> entry : kmByAuthor.entrySet())
			percentByAuthor.put(entry.getKey(), 100.0 * entry.getValue() / totalLength);
	}

	/**
	 * @return the authors with their shares, largest first, e.g. {@code "anna (60%), bert (40%)"}
	 */
	public String getString() {
		List<Map.Entry<String, Double>> entries = new ArrayList<>(percentByAuthor.entrySet());
		entries.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
		DecimalFormat fmt = new DecimalFormat("0");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Double> entry : entries) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(entry.getKey()).append(" (").append(fmt.format(entry.getValue())).append("%)");
		}
		return sb.toString();
	}
}
