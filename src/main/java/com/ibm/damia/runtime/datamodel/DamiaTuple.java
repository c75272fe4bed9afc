package com.ibm.damia.runtime.datamodel;

import com.ibm.damia.DamiaException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A tuple is the unit operators pass to each other: a set of sequences, keyed by their names and
 * kept in the order they were first added. The tuple holds the sequence objects themselves, so a
 * sequence changed after getSequence is changed in the tuple too.
 */
public class DamiaTuple implements Iterable<DamiaSequence>, Serializable, Cloneable {

  private static final long serialVersionUID = -4019722232406545150L;

  private LinkedHashMap<String, DamiaSequence> sequences = new LinkedHashMap<String, DamiaSequence>();

  /**
   * Creates an empty tuple.
   */
  public DamiaTuple() {
  }

  /**
   * Creates a tuple holding one sequence.
   */
  public DamiaTuple(DamiaSequence seq) {
    addSequence(seq);
  }

  /**
   * Creates a tuple with a new empty sequence for each name, e.g. to pad an outer join.
   * @param seqNames the sequence names, or null for an empty tuple
   */
  public DamiaTuple(Set<String> seqNames) throws DamiaException {
    if (seqNames != null)
      for (String name : seqNames)
        addSequence(new DamiaSequence(name));
  }

  /**
   * Adds a sequence under its name, in place of any sequence of the same name.
   */
  public void addSequence(DamiaSequence seq) {
    sequences.put(seq.getName(), seq);
  }

  /**
   * Replaces the sequence of the same name, or adds seq if there is none.
   */
  public void replaceSequence(DamiaSequence seq) {
    sequences.put(seq.getName(), seq);
  }

  /**
   * Adds every sequence of another tuple, each in place of a sequence of the same name.
   */
  public void addAll(DamiaTuple other) {
    sequences.putAll(other.sequences);
  }

  /**
   * @return the sequence of that name, or null if the tuple has none
   */
  public DamiaSequence getSequence(String name) {
    return sequences.get(name);
  }

  public boolean hasSequence(String name) {
    return sequences.containsKey(name);
  }

  public int numSequences() {
    return sequences.size();
  }

  public Iterator<DamiaSequence> iterator() {
    return sequences.values().iterator();
  }

  /**
   * @return a new tuple over the same sequence objects; sequences added to either tuple later
   * do not show in the other
   */
  public DamiaTuple clone() {
    DamiaTuple copy = new DamiaTuple();
    copy.sequences.putAll(sequences);
    return copy;
  }
}
