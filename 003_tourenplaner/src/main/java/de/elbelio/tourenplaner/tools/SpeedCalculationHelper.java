/*
 * Keeps a set of named speed profiles (v0, climb, vMax) read from user settings in the constructor
 * and written back by saveProfiles. Each value is stored as its own pipe-separated string, and
 * entries at the same position belong to the same profile. Saving puts the selected profile first,
 * so the next load selects it again. The set holds shared mutable ProfileInfo objects; setItem and
 * setSelected change the selection flags of every profile.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SpeedCalculationHelper {

    /**
     * Orders by name, but equals and hashCode are not overridden, so set membership is by instance
     * and two profiles with the same name can coexist.
     */
    public class ProfileInfo implements Comparable<ProfileInfo> {
        private String name;
        private double v0;
        private double climb;
        private double vMax;
        private boolean selected;

        @Override
        public int compareTo(ProfileInfo o) {
            return name.compareTo(o.name);
        }

        public String getName() {
            return name;
        }

        public double getV0() {
            return v0;
        }

        public double getClimb() {
            return climb;
        }

        public double getVMax() {
            return vMax;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setV0(double v0) {
            this.v0 = v0;
        }

        public void setClimb(double climb) {
            this.climb = climb;
        }

        public void setVMax(double vMax) {
            this.vMax = vMax;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public ProfileInfo() {
        }

        public ProfileInfo(String name, double v0, double climb, double vMax, boolean selected) {
            this.name = name;
            this.v0 = v0;
            this.climb = climb;
            this.vMax = vMax;
            this.selected = selected;
        }

        @Override
        public String toString() {
            return "SpeedCalculationHelper.ProfileInfo(name="+getName()+", v0="+getV0()+", climb="+getClimb()+", vMax="+getVMax()+", selected="+isSelected()+")";
        }
    }

    /**
     * HashSet iteration order is unspecified, so the order of the non-selected profiles in the
     * saved strings is too.
     */
    private final Set<ProfileInfo> profileData = new HashSet<>();

    public SpeedCalculationHelper() {
        loadProfiles();
    }

    /**
     * Profiles are stored as pipe-separated lists, one per value; the first entry is the selected profile.
     * Without stored profiles a single "Standard" profile is built from the first stored values.
     */
    private void loadProfiles() {
        String profileSetting = UserSettings.getInstance().key_SPEEDCALC_PROFILES.get();
        if(OtherUtils.isValid(profileSetting)) {
            // The pipe is escaped because split takes a regex. Each value list must have at least
            // as many entries as there are names: a shorter list throws
            // ArrayIndexOutOfBoundsException, and a non-numeric entry throws
            // NumberFormatException.
            String[] profiles = profileSetting.split("\\|");
            String[] v0 = UserSettings.getInstance().key_SPEEDCALC_V0.get().split("\\|");
            String[] vMax = UserSettings.getInstance().key_SPEEDCALC_VMAX.get().split("\\|");
            String[] climb = UserSettings.getInstance().key_SPEEDCALC_CLIMB.get().split("\\|");

            for(int i = 0; i < profiles.length; i++) {
                profileData.add(new ProfileInfo(profiles[i], Double.parseDouble(v0[i]), Double.parseDouble(climb[i]), Double.parseDouble(vMax[i]), i==0));
            }
        } else {
            double v0 = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_V0, 0);
            double vMax = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_VMAX, 0);
            double climb = UserSettings.getDoubleFromStringArray(UserSettings.getInstance().key_SPEEDCALC_CLIMB, 0);
            profileData.add(new ProfileInfo("Standard", v0, climb, vMax, true));
        }
    }

    public void saveProfiles() {
        UserSettings.getInstance().key_SPEEDCALC_PROFILES.set(this.getValueString(ProfileInfo::getName));
        UserSettings.getInstance().key_SPEEDCALC_V0.set(this.getValueString(ProfileInfo::getV0));
        UserSettings.getInstance().key_SPEEDCALC_VMAX.set(this.getValueString(ProfileInfo::getVMax));
        UserSettings.getInstance().key_SPEEDCALC_CLIMB.set(this.getValueString(ProfileInfo::getClimb));
    }

    /**
     * Example: selected "B" with v0 20 and others "A" 15 and "C" 25 gives "20|15|25" or
     * "20|25|15". Because getSelected falls back to any element, the empty string comes only from
     * an empty set.
     */
    private <T> String getValueString(Function<ProfileInfo, T> function) {
        ProfileInfo selected = getSelected();
        if(selected == null) {
            return "";
        }
        StringBuilder result = new StringBuilder()
                .append(function.apply(selected));
        profileData
                .stream()
                .filter(info -> !info.equals(selected))
                .forEach(info -> result.append("|").append(function.apply(info)));
        return result.toString();
    }

    public Set<String> getItems() {
        // The TreeSet sorts names alphabetically and collapses duplicate names into one.
        Set<String> result = new TreeSet<>();
        result.addAll(profileData.stream().map(ProfileInfo::getName).collect(Collectors.toSet()));
        return result;
    }

    public ProfileInfo getItem(String key) {
        // Returns null for an unknown name; if several profiles share the name, which one is
        // returned is unspecified.
        return profileData.stream().filter(info -> info.getName().equals(key)).findFirst().orElse(null);
    }

    /**
     * Adds the instance, replacing any profile that already has the same name.
     */
    public ProfileInfo setItem(ProfileInfo info) {
        // Flags are cleared first so that after the call only the given profile is selected.
        profileData.forEach(pi -> pi.setSelected(false));
        info.setSelected(true);
        // Matching by name is needed because identity equality would not catch an older instance
        // with that name. If info is already in the set, it is removed here and re-added below.
        profileData.removeIf(pi -> pi.getName().equals(info.getName()));
        profileData.add(info);
        return info;
    }

    /**
     * If no profile is flagged selected, falls back to an arbitrary element; returns null when the
     * set is empty.
     */
    public ProfileInfo getSelected() {
        return profileData
                .stream()
                .filter(ProfileInfo::isSelected)
                .findFirst()
                .orElseGet(() -> profileData.isEmpty() ? null : profileData.iterator().next());
    }

    /**
     * An unknown name leaves no profile flagged, and getSelected then falls back to an arbitrary
     * one.
     */
    public void setSelected(String selected) {
        profileData.forEach(pi -> pi.setSelected(pi.getName().equals(selected)));
    }

    public void removeItem(String item) {
        // Only the first match is removed. If it was the selected profile, getSelected falls back
        // to another profile, or returns null once the set is empty.
        ProfileInfo info = profileData.stream().filter(pi -> pi.getName().equals(item)).findFirst().orElse(null);
        if(info!=null) {
            profileData.remove(info);
        }
    }
}
