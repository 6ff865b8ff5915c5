/*
 * A house number with its coordinates, plus two orderings for sorting houses by number.
 * AlphanumComparator compares runs of digits and non-digits one by one, treating digit runs as
 * numbers, so "9" sorts before "10" and "10a" before "10b". HousesComparator compares whole
 * numbers as case-insensitive text.
 */
package com.LanriTra.Models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

public class House {

    private String houseNumber;
    private Coordinates coordinates;

    public House(String houseNumber, String lat, String lon) {
        this.houseNumber = houseNumber;
        this.coordinates = new Coordinates(lat, lon);
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public LatLng getLatLng() {
        return coordinates.getLatLng();
    }

public static class AlphanumComparator implements Comparator<House> {

        /**
         * Matches only the ASCII characters '0' to '9'; other Unicode digits count as text.
         */
        private final boolean isDigit(char ch) {

            return ch >= 48 && ch <= 57;

        }



        /**
         * Returns the longest run of digits, or of non-digits, starting at marker; e.g. "12b" from
         * 0 gives "12" and from 2 gives "b". marker must be below slength, which the caller's loop
         * ensures.
         */
        private final String getChunk(String s, int slength, int marker) {

            StringBuilder chunk = new StringBuilder();

            char c = s.charAt(marker);

            chunk.append(c);

            marker++;

            if (isDigit(c)) {

                while (marker < slength) {

                    c = s.charAt(marker);

                    if (!isDigit(c))

                        break;

                    chunk.append(c);

                    marker++;

                }

            } else {

                while (marker < slength) {

                    c = s.charAt(marker);

                    if (isDigit(c))

                        break;

                    chunk.append(c);

                    marker++;

                }

            }

            return chunk.toString();

        }



        @Override
        public int compare(House lhs, House rhs) {
            return compareHouseNumbers(lhs.getHouseNumber(), rhs.getHouseNumber());
        }

        /**
         * Anything that is not a String, null included, makes the two values compare as equal.
         */
        public int compareHouseNumbers(Object o1, Object o2) {

            if (!(o1 instanceof String) || !(o2 instanceof String)) {

                return 0;

            }

            String s1 = (String)o1;

            String s2 = (String)o2;



            int thisMarker = 0;

            int thatMarker = 0;

            int s1Length = s1.length();

            int s2Length = s2.length();



            // Each pass takes one chunk from each string and moves both markers past it; the loop
            // stops once either string runs out.
            while (thisMarker < s1Length && thatMarker < s2Length) {

                String thisChunk = getChunk(s1, s1Length, thisMarker);

                thisMarker += thisChunk.length();



                String thatChunk = getChunk(s2, s2Length, thatMarker);

                thatMarker += thatChunk.length();



                // If both chunks contain numeric characters, sort them numerically

                int result = 0;

                if (isDigit(thisChunk.charAt(0)) && isDigit(thatChunk.charAt(0))) {

                    // Simple chunk comparison by length.

                    int thisChunkLength = thisChunk.length();

                    // Lengths are compared first, e.g. "12" against "9" gives 2 - 1 = 1, so 12
                    // sorts after 9.
                    result = thisChunkLength - thatChunk.length();

                    // If equal, the first different number counts

                    if (result == 0) {

                        for (int i = 0; i < thisChunkLength; i++) {

                            // Runs of equal length are compared digit by digit, so "15" against
                            // "13" returns '5' - '3' = 2.
                            result = thisChunk.charAt(i) - thatChunk.charAt(i);

                            if (result != 0) {

                                return result;

                            }

                        }

                    }

                } else {

                    // Text against text, or digits against text, uses plain case-sensitive String
                    // order.
                    result = thisChunk.compareTo(thatChunk);

                }



                if (result != 0)

                    return result;

            }



            // When every compared chunk matched, the shorter string sorts first, e.g. "10" before
            // "10a".
            return s1Length - s2Length;

        }



    }


    public static class HousesComparator implements Comparator<House> {

        @Override
        public int compare(House lhs, House rhs) {
            // Plain case-insensitive text order, so "10" sorts before "9" and "2A" ties with "2a".
            return lhs.getHouseNumber().compareToIgnoreCase(rhs.getHouseNumber());
        }
    }
}
