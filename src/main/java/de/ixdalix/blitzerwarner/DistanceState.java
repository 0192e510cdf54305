package de.ixdalix.blitzerwarner;

public enum DistanceState {
    /**
     * Shown while no location fix is known.
     */
    ALLOCATING, //kalibriert die Distanz
    FREEWAY,    //keine Blitzer in der Nähe
    WARNING,    //jetzt ist Vorsicht geboten
    INCOMING,   //Blitzer in unmittelbarer Nähe
}
