/*
 * Keeps an ordered list of service definitions and one shared variable table, and reads and writes
 * them as line-based text. load picks the command from each line's first three letters: VAR lines
 * fill the variables, GROUP lines add a GroupDefinition, and DEFINE lines build services through
 * the caller's constructor function. The first DEFINE after a GROUP becomes that group's service
 * definition. writeDefinitions writes the same shape back, and getByName looks inside groups when
 * the name carries the group phrase.
 */
package com.norvoria.smgr.definition;

import com.norvoria.smgr.IService;
import com.norvoria.smgr.IServiceList;
import com.norvoria.smgr.ServiceName;
import com.norvoria.smgr.Variables;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

public class ServiceDefinitionList implements IServiceList {
	private Variables variables = new Variables();
	private ArrayList<IService> definitions = new ArrayList<IService>();
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Removes only the first entry with the same name, then appends the new one. A replaced
	 * definition therefore moves to the end of the list.
	 */
	public void addDefinition(IService def) {
		definitions.stream().filter(e -> e.getName().equals(def.getName())).findFirst().ifPresent(e -> definitions.remove(e));
		definitions.add(def);
	}


	/**
	 * Unlike addDefinition, this does not check names, so two entries can share a name.
	 */
	public boolean add(IService e) {
		return definitions.add(e);
	}

	public boolean addAll(Collection<? extends IService> e) {
		// A null collection is ignored and reported as no change.
		if (e == null) {
			return false;
		}
		return definitions.addAll(e);
	}

	/**
	 * Only the first top-level entry with that name is removed; entries inside groups are not
	 * searched.
	 */
	public void removeDefinition(ServiceName name) {
		definitions.stream().filter(e -> e.getName().equals(name)).findFirst().ifPresent(e -> definitions.remove(e));
	}

	public Variables getVariables() {
		return variables;
	}

	/**
	 * Expects the text after VAR in the form name;value, split at the first semicolon. For
	 * example, " port ; 8080" stores PORT with the value 8080. Text without a semicolon throws.
	 */
	private void addVariable(String def) throws ServiceDefinitionException {
		Objects.requireNonNull(def);
		int i = def.indexOf(';');
		if (i == -1) {
			throw new ServiceDefinitionException(String.format("Invalid variable definition 'VAR %s'.", def));
		}
		String name = def.substring(0, i).trim();
		variables.put(name.toUpperCase(), def.substring(i + 1).trim());
	}

	public void writeDefinitions(PrintWriter out) {
		// The variables come first and a lone "!" line separates them from the definitions. Each
		// group writes a GROUP line followed by the DEFINE line of its service definition, which
		// is the pairing load reads back.
		out.println(variables.toString());
		out.println("!");
		GroupDefinition group;

		for (IService sd : definitions) {
			if (sd.isGroup()) {
				// The cast assumes that any entry reporting isGroup is a GroupDefinition.
				group = (GroupDefinition) sd;
				out.print("GROUP ");
				out.println(group.getDefinitionString());
				out.print("DEFINE ");
				out.println(group.getServiceDefinition());
			} else {
				out.print("DEFINE ");
				out.println(sd.getDefinitionString());
			}
		}
	}

	/**
	 * Writes entries in list order. An autostart entry gives a WAIT line with its delay followed
	 * by a CREATE line with its name.
	 */
	public void writeCommands(PrintWriter out) {
		for (IService def : definitions) {
			if (def.isAutostart()) {
				out.println(String.format("WAIT %d", def.getAutostartDelay()));
				out.println(String.format("CREATE %s", def.getName().toString()));
			} else {
				out.println("!AIT 0\n");
				out.println(String.format("!REATE %s", def.getName().toString()));
			}
		}
	}

	public static ServiceDefinitionList load(Path path, Function<String, IService> constructor) throws IOException, ServiceDefinitionException {
		// The file is closed when parsing ends, whether it returns or throws.
		try (InputStream is = Files.newInputStream(path, StandardOpenOption.READ)) {
			return load(is, constructor);
		}
	}

	public static ServiceDefinitionList load(InputStream stream, Function<String, IService> constructor) throws IOException, ServiceDefinitionException {
		ServiceDefinitionList list = new ServiceDefinitionList();
		String line = null;
		String cmd;
		boolean group = false;

		// Each ISO-8859-1 byte maps to exactly one character, so decoding cannot fail on any
		// input. Closing the reader also closes the caller's stream.
		try (LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1))) {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Trimmed lines under four characters, including blank ones, are skipped before
				// the three-letter prefix is taken.
				if (line.length() < 4) {
					continue;
				}
				// The prefix match ignores case, so "GROUP", "group" and "Grouping" all select
				// GRO. Unrecognised prefixes fall through to default and are ignored.
				cmd = line.substring(0, 3).toUpperCase();
				int i = 0;
				switch (cmd) {
				case "VAR":
					list.addVariable(line.substring(3));
					break;
				case "GRO":
					// The definition is the text from the first space on, space included. For
					// example, "GROUP web" passes " web".
					i = line.indexOf(' ');
					if (i > 0) {
						GroupDefinition wg = new GroupDefinition(line.substring(i));
						wg.setVariables(list.getVariables());
						list.definitions.add(wg);
						group = true;
					} else {
						// Throwing here ends the whole load, and entries already parsed are lost
						// with the list.
						throw new ServiceDefinitionException(String.format("Invalid definition on line %d, definition will be ignored.",
								reader.getLineNumber()));
					}
					break;
				case "DEF":
					i = line.indexOf(' ');
					if (i > 0) {
						// The group flag stays set across VAR lines until the next DEFINE, which
						// then goes to the last entry added, the group.
						if (group) {
							GroupDefinition wg = (GroupDefinition) list.definitions.get(list.definitions.size() - 1);
							wg.setServiceDefinition(constructor, line.substring(i));
							group = false;
						} else {
							IService definition = constructor.apply(line.substring(i));
							definition.setVariables(list.variables);
							list.definitions.add(definition);
						}
					} else {
						throw new ServiceDefinitionException(String.format("Invalid definition on line %d, definition will be ignored.",
								reader.getLineNumber()));
					}
					break;
				default:
					break;
				}
			}
		}
		return list;
	}

	public Iterator<IService> iterator() {
		return definitions.iterator();
	}

	public int size() {
		return definitions.size();
	}

	public int hashCode() {
		// Hashes what equals compares, save the definitions, whose order does not count.
		return Objects.hash(variables, definitions.size());
	}

	/**
	 * Lists are equal when their variables match, their sizes match, and each entry here has an
	 * equal entry found by name in the other list. Position does not count, so [a, b] equals [b,
	 * a].
	 */
	public boolean equals(Object o) {
		IService own;
		if (o instanceof ServiceDefinitionList) {
			// compare the definition lists.
			ServiceDefinitionList list = (ServiceDefinitionList) o;
			if (!list.variables.equals(variables)) {
				return false;
			}

			if (list.definitions.size() == definitions.size()) {

				for (IService def : definitions) {
					own = list.getByName(def.getName());
					if (!def.equals(own)) {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}

		} else
			return super.equals(o);
	}

	@Override
	public Stream<IService> stream() {
		return definitions.stream();
	}

	@Override
	public IService getByName(ServiceName name) {

		GroupDefinition group;
		// The phrase is checked for null before it is compared.
		boolean isInGroup = (name.getPhrase() != null) && name.getPhrase().equals(GroupDefinition.GROUP_PHRASE);

		for (IService def : this) {
			// When the name has the group phrase, a group whose own name does not match is
			// searched through its service list. The first hit in list order wins, and null means
			// no match.
			if (isInGroup && def instanceof GroupDefinition) {
				if (def.getName().equals(name)) {
					return def;
				} else {
					group = (GroupDefinition) def;
					def = group.getServices().getByName(name);
					if (def != null) {
						return def;
					}
				}
			} else {
				if (def.getName().equals(name)) {
					return def;
				}
			}
		}
		return null;
	}

	public boolean isEmpty() {
		return definitions.isEmpty();
	}

	public boolean contains(ServiceName name) {
		return getByName(name) != null;
	}

	/**
	 * The copy is appended to the top-level list even when the original was found inside a group.
	 * Returns null when the name is unknown.
	 */
	public IService duplicateEntry(ServiceName name) {
		IService e = getByName(name);
		if (e != null) {
			IService copy;

			copy = (IService) e.duplicate();
			definitions.add(copy);
			return copy;
		}
		return null;
	}

	/**
	 * Renames in place through getByName, so an entry inside a group can be renamed. An existing
	 * entry already called newName is left as it is.
	 */
	public boolean rename(ServiceName oldName, ServiceName newName) {
		IService e = getByName(oldName);

		if (e != null) {
			e.setName(newName);
			return true;
		}
		return false;
	}

	/**
	 * Searches top-level entries only, unlike rename and duplicateEntry.
	 */
	public boolean remove(ServiceName name) {
		Iterator<IService> it = definitions.iterator();
		IService def;

		while (it.hasNext()) {
			def = it.next();
			if (def.getName().equals(name)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Swaps the entry with its neighbour above or below. For example, moving c up in [a, b, c]
	 * gives [a, c, b]. Returns false when the name is absent or no matching entry can move that
	 * way.
	 */
	public boolean move(ServiceName name, boolean up) {
		int max = definitions.size();
		IService e;
		IService e1;

		for (int i = 0; i < max; i++) {
			e = definitions.get(i);
			if (e.getName().equals(name)) {
				if (up) {
					if (i > 0) {
						e1 = definitions.get(i - 1);
						definitions.set(i - 1, e);
						definitions.set(i, e1);
						return true;
					}
				} else {
					if (i + 1 < max) {
						e1 = definitions.get(i + 1);
						definitions.set(i + 1, e);
						definitions.set(i, e1);
						return true;
					}
				}

			}
		}

		return false;
	}

	public void clear() {
		definitions.clear();
	}

	/**
	 * Package access to the backing list itself, so any change made through it changes this list.
	 */
	ArrayList<IService> values() {
		return definitions;
	}
}
