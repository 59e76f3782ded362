/*
 * Groups several translators, each tagged with a flavour, behind the single Translator interface.
 * Callers can gather every requirement at once, and can get the translators ordered by how closely
 * their flavour fits a requested one. Translators sit in an insertion-ordered map. A translator
 * added twice keeps its first position but takes the latest flavour.
 */
package com.fennerix.discovery.probe.shell;

import com.fennerix.discovery.probe.shell.trans.Flavour;
import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Convenience implementation for use when you have multiple {@link Translator} implementations
 * and you don't want the discover method of the strategy to have to deal with iterating over
 * a collection of translators.
 */
public class MultiTranslator implements Translator {
    /**
     * Keys are the translators and values are their flavours. Insertion order drives iteration
     * everywhere except getRequirementsPerTranslator.
     */
    private Map<Translator, Flavour> translators = new LinkedHashMap<>();

    public MultiTranslator() {
    }
    
    /**
     * Each varargs translator gets Flavour.UNKNOWN; a null array leaves the map empty.
     */
    public MultiTranslator(Translator...translators) {
        if (translators != null) {
            for (Translator trans : translators) {
                this.translators.put(trans, Flavour.UNKNOWN);
            }
        }
    }

    public void addTranslator(Translator translator, Flavour flavour) {
        translators.put(translator, flavour);
    }
    
    @SuppressWarnings("unchecked")
    public Collection<? extends Require> getRequirements() {
        // Requirements are concatenated in translator order, so the same requirement coming from
        // two translators appears twice.
        List<Require> list = new ArrayList<>();
        
        for (Translator trans : translators.keySet()) {
            list.addAll(((Collection<Require>)trans.getRequirements()));
        }
        
        return list;
    }
    
    @SuppressWarnings("unchecked")
    public Map<Translator, Collection<? extends Require>> getRequirementsPerTranslator() {
        // This is a HashMap, so the result does not keep the order in which translators were
        // added.
        Map<Translator, Collection<? extends Require>> map = new HashMap<>();
        
        for (Translator trans : translators.keySet()) {
            map.put(trans, ((Collection<Require>)trans.getRequirements()));
        }
        
        return map;
    }

    /**
     * Returns every translator in three bands: exact flavour match, then same platform, then the
     * rest, each band in insertion order. Example: A is tagged X, B has another flavour on X's
     * platform, and C is on a different platform; asking for X returns A, B, C even if C was added
     * first.
     */
    public Collection<Translator> getTranslators(Flavour flavour) {
        Collection<Translator> tRequested = new LinkedHashSet<>();
        Collection<Translator> tSameFamily = new LinkedHashSet<>();
        Collection<Translator> tOtherFamily = new LinkedHashSet<>();

        for (Map.Entry<Translator, Flavour> entry : translators.entrySet()) {
            Translator trans = entry.getKey();
            Flavour tFlav = entry.getValue();
            if (ModelUtil.safeEquals(flavour, tFlav)) {
                tRequested.add(trans);
            } else if (ModelUtil.safeEquals(flavour.getPlatform(), tFlav.getPlatform())) {
                tSameFamily.add(trans);
            } else {
                tOtherFamily.add(trans);
            }
        }
        
        tRequested.addAll(tSameFamily);
        tRequested.addAll(tOtherFamily);
        
        return tRequested;
    }
    
    public Collection<Translator> getTranslators() {
        return translators.keySet();
    }

    /**
     * NOP
     */
    @Override
    public void run(Shell shell, TranslateContext ctx) {
    }
    
    /**
     * Lists simple class names and appends :flavour when one is set. The regex strips only the
     * final separator, so two translators give MultiTranslator:A:X, B:Y.
     */
    public String toString() {
        String out = "MultiTranslator:";
        
        for (Translator trans : translators.keySet()) {
            Flavour flav = translators.get(trans);
            if (flav != null) {
                out += trans.getClass().getSimpleName() + ":" + flav + ", ";
            } else {
                out += trans.getClass().getSimpleName() + ", ";
            }
        }
        
        // Remove trailing ", "
        out = out.replaceAll(", $", "");
        
        return out;
    }

}
