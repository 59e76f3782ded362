/*
 * Runs a queue of translators against a shell one at a time, stopping when the queue empties or
 * the shell reports a fatal exception, an abort or a lost connection. checkRequire asks the shell
 * for each required file and command before a translator runs; a MultiTranslator instead picks the
 * first of its flavour-specific targets whose requirements are all met. Each outcome is stored in
 * doneTranslators under the queued translator, and the finally block logs successes on one line
 * and each failure to both loggers.
 */
package com.fennerix.discovery.probe.shell;

import com.fennerix.discovery.ProbeLogger;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranslateRunner {
	private static Logger log = LoggerFactory.getLogger(TranslateRunner.class);
	
	private LinkedList<Translator> translators;
	private Shell shell = null;
	private TranslateContext context = null;
	private ProbeLogger probeLogger;

	/**
	 * Keyed by the queued translator; the private run(Translator) also stores a plain result under
	 * the selected target, so a MultiTranslator can leave two entries.
	 */
	private Map<Translator, TranslatorResult> doneTranslators = new HashMap<Translator, TranslateRunner.TranslatorResult>();
	
	public TranslateRunner(Collection<Translator> translators, Shell shell, TranslateContext ctx, ProbeLogger pl) {
		this.translators = new LinkedList<Translator>(translators);
		this.shell = shell;
		this.context = ctx;
		this.probeLogger = pl;
	}
	
	public Map<Translator, TranslatorResult> getDoneTranslators() { return doneTranslators; }
	
	public void run() {
		List<String> successTranslators = new ArrayList<>();
		List<String> failedTranslators = new ArrayList<>();
		
		try {
			while(true) {
				if(translators.isEmpty()) 
					break;
				
				// Checked before each poll, so a fatal exception or abort stops the remaining
				// translators, not the current one.
				if(!( shell.getFatalException() == null && !shell.isAborted())) 
					break;
				
				if(!shell.isConnected()) {
					log.debug("Shell is no longer connected. Aborting translators");
					break;
				}
			
				TranslatorResult result = null;
				Translator translator = translators.poll();
				// Starts as the queued translator; for a MultiTranslator it becomes the first
				// target with no missing requirements.
				Translator selected = translator;
				try {
					if(translator instanceof MultiTranslator) {
						MultiTranslator mt = (MultiTranslator) translator;
						
						MultiMissingRequire multiMissingRequire = new MultiMissingRequire();
						
						for(Translator target : mt.getTranslators(context.getSystemFlavour())) {
							if(!shell.isConnected())
								break;
							
							Set<Require> missing = checkRequire(target);
							if(missing.isEmpty()) {
								// good
								selected = target;
								// Nulling marks a match so the target runs below; if no target
								// qualifies, or the list is empty, the collected misses become a
								// failing result.
								multiMissingRequire = null; // target found, so null it
								break;
							} else {
								multiMissingRequire.add(target, missing);   
							}
						}
						
						if(multiMissingRequire != null)
							result = multiMissingRequire;
						
					} else {
						Set<Require> missing = checkRequire(translator);
						if(!missing.isEmpty())
							result = new MissingRequire(missing);
					}
					
					// If the shell disconnected, result stays null, which is stored and logged as
					// a failure ending in "> null".
					if(result == null) { // ok
						if(selected!=null) {
							if(shell.isConnected()) {
								run(selected);
								result = new TranslatorResult();
							}
						}
					}
					
				} catch (Exception e) {
					result = new TranslatorException(e);
				}
				
				doneTranslators.put(translator, result);
				
				
				// Only the exact class counts as success; every subclass, such as MissingRequire,
				// carries a failure reason.
				if(result instanceof TranslatorResult && result.getClass().equals(TranslatorResult.class)) {
					successTranslators.add(translator.getClass().getSimpleName() + ((selected!=null && selected != translator) ? "("+selected.getClass().getSimpleName()+")" : ""));
					
				} else {
					failedTranslators.add(context.getTarget() + " - " + translator.getClass().getSimpleName() + ((selected!=null && selected != translator) ? "("+selected.getClass().getSimpleName()+")" : "") + " > " + result);
					
				}
			}
		} finally {
			// Runs in finally so the summaries are logged even if the loop exits by an exception.
			if(!successTranslators.isEmpty()) {
				String info = context.getTarget() + " - Successful translators: [";
				for(String g : successTranslators) 
					info+=g+", ";
				
				// Strips the trailing separator, e.g. "A, B, " becomes "A, B".
				info = info.replaceAll(", $", "");
				info+="]";
				log.debug(info);
			}
			
			if(!failedTranslators.isEmpty()) {
				for(String g : failedTranslators) {
					log.debug(g);
					probeLogger.info(g);
				}
			}
		}
	}
	
	/**
	 * Returns the requirements the shell cannot satisfy; an empty set means the translator may
	 * run. An unknown Require type throws, which run() records as a TranslatorException.
	 */
	private Set<Require> checkRequire(Translator t) {
		Set<Require> missingRequire = new HashSet<>();
		for(Require require : t.getRequirements()) {
			if(require instanceof RequireFile) {
				RequireFile requireFile = (RequireFile) require;
				if(!shell.hasFile(requireFile.getPath())) 
					missingRequire.add(require);
				
			} else if(require instanceof RequireCommand) {
				RequireCommand r = (RequireCommand) require;
				final String cmdStr = r.getCommand();
				
				String hasCommand = shell.hasCommand(cmdStr);
				if(hasCommand==null) {
					missingRequire.add(require);
				} else {
					if(r instanceof RequireCommandAndArguments) {
						RequireCommandAndArguments withArgs = (RequireCommandAndArguments) r;
						hasCommand = shell.hasCommandAndArguments(cmdStr, withArgs.getArgs());
						if(hasCommand==null)
							missingRequire.add(require);
					}
				}
				
			} else {
				throw new RuntimeException("Unhandled require type: "+require);
			}
		}
		return missingRequire;
	}
	
	/**
	 * If a fatal exception is already recorded, the translator is skipped, yet the caller still
	 * records a plain success.
	 */
	private void run(Translator t) {
		if(shell.getFatalException() != null) {
			log.warn("Fatal exception logged. Skipping execution of : "+t.getClass().getSimpleName());
			return;
		}
		
		t.run(shell, context);
		doneTranslators.put(t, new TranslatorResult());
	}
	
	public class TranslatorResult {
		@Override
		public String toString() {
			return getClass().getSimpleName() + ": OK";
		}
	}
	
	public class TranslatorException extends TranslatorResult {
		Exception e = null; 
		public TranslatorException(Exception e) {
			this.e = e;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName() + ": " + e.getMessage();
		}
	}
	
	public class MultiMissingRequire extends TranslatorResult {
		/**
		 * Keyed by simple class name in insertion order, so two targets with the same simple name
		 * keep only the later entry.
		 */
		private Map<String, Collection<Require>> missingRequire = new LinkedHashMap<>();
		
		public MultiMissingRequire() {
			super();
		}
		
		public void add(Translator target, Collection<Require> missing) {
			if(target!=null && missing!=null)
				missingRequire.put(target.getClass().getSimpleName(), missing);
		}
		
		@Override
		public String toString() {
			return getClass().getSimpleName() + ": " + missingRequire;
		}
		
		public Collection<Require> getMissingRequires() {
			List<Require> requires = new ArrayList<Require>();
			for(Collection<Require> req : missingRequire.values())
				requires.addAll(req);
			
			return requires;
		}
	}
	
	public class MissingRequire extends TranslatorResult {
		private Collection<Require> missingRequire = null;
		public MissingRequire(Collection<Require> missingRequire) {
			super();
			this.missingRequire = missingRequire;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + ": " + missingRequire;
		}
		
		public Collection<Require> getMissingRequires() {
			List<Require> requires = new ArrayList<Require>();
			if (missingRequire != null)
				requires.addAll(missingRequire);
			return requires;
		}
	}
}
