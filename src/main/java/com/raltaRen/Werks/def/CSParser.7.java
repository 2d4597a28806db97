package com.raltaRen.Werks.def;

import com.raltaRen.Werks.parser.ParseException;
import com.raltaRen.Werks.parser.XMLReadUtil;
import com.raltaRen.Werks.script.ScriptEx;
import com.raltaRen.Werks.util.ColourUtil;
import java.io.Externalizable;
import java.util.ArrayList;

/**
 * Parser for the XML declaration; each load method reads one element and its children through
 * XMLReadUtil, throwing ParseException on the first invalid or incomplete definition.
 */
public class CSParser implements Externalizable {
	/** 
	 * listing of all tab definitions in the XML declaration
	 */
	private ArrayList<ExpressionTab> expressionTabList;

	/**
	 * Default roll limits applied to every expression; an expression's own tag of the same name
	 * overrides them.
	 */
	private String defaultSuccessAbove;
	private String defaultSuccessBelow;
	private String defaultRerollAbove;
	private String defaultRerollAboveSave;
	private String defaultRerollBelow;
	private String defaultRerollBelowSave;
	private String defaultExcludeAbove;
	private String defaultExcludeBelow;

	/**
	 * load an individual expression definition
	 * 
	 * the expression is added to the base field, if one is given
	 */
	private void loadExpression(FieldDefinition base, XMLReadUtil xmlu) throws ParseException {
		ExpressionDefinition ex = new ExpressionDefinition();

		String tt;

		// Every push is paired with a pop after the element's tokens run out, including each
		// nested element below, so the reader returns to the parent's scope.
		xmlu.pushXMLBuffer();

		// Defaults are copied before the tags are read so that explicit tags win; a null default
		// leaves the field null unless a tag sets it.
		ex.success_above = defaultSuccessAbove;
		ex.success_below = defaultSuccessBelow;
		ex.reroll_above = defaultRerollAbove;
		ex.reroll_above_save = defaultRerollAboveSave;
		ex.reroll_below = defaultRerollBelow;
		ex.reroll_below_save = defaultRerollBelowSave;
		ex.exclude_above = defaultExcludeAbove;
		ex.exclude_below = defaultExcludeBelow;

		// tt is shared with the nested loops below and is null once one of them ends; the
		// script-ex branch can test it again only because loadScriptEx cannot reassign this local.
		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("type")) {
				ex.type = xmlu.tokenValue();

			} else if (tt.equals("type-for-button")) {
				ex.typeForButton = xmlu.tokenValue();

			} else if (tt.equals("dm-only")) {
				ex.dm_only = true;

			} else if (tt.equals("low-to-succeed")) {
				ex.high_to_succeed = false;

			} else if (tt.equals("high-to-succeed")) {
				ex.high_to_succeed = true;
				// The tag's presence sets the flag; its value is read only to consume it and is
				// ignored.
				xmlu.tokenValue();

			} else if (tt.equals("exclude-value")) {
				ex.exclude_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("ignore-targets")) {
				ex.ignore_targets = true;
				xmlu.tokenValue();

			} else if (tt.equals("discard-remainder")) {
				ex.discard_remainder = true;
				xmlu.tokenValue();

			} else if (tt.equals("remainder-round-down")) {
				ex.remainder_round_down = true;
				xmlu.tokenValue();

			} else if (tt.equals("remainder-round-up")) {
				ex.remainder_round_up = true;
				xmlu.tokenValue();

			} else if (tt.equals("hit-sound")) {
				ex.hit_sound = xmlu.tokenValue();

			} else if (tt.equals("miss-sound")) {
				ex.miss_sound = xmlu.tokenValue();

			} else if (tt.equals("critical-hit-sound")) {
				ex.critical_hit_sound = xmlu.tokenValue();

			} else if (tt.equals("critical-miss-sound")) {
				ex.critical_miss_sound = xmlu.tokenValue();

			} else if (tt.equals("damage-sound")) {
				ex.damage_sound = xmlu.tokenValue();

			} else if (tt.equals("spell-sound")) {
				ex.spell_sound = xmlu.tokenValue();

			} else if (tt.equals("applied-effect")) {
				ex.applied_effect = xmlu.tokenValue();

			} else if (tt.equals("raw-label")) {
				ex.raw_label = xmlu.tokenValue();

			} else if (tt.equals("hand")) {
				ex.hand = xmlu.tokenValue();

			} else if (tt.equals("armed")) {
				ex.armed = xmlu.tokenValue();

			} else if (tt.equals("stowed")) {
				ex.stowed = xmlu.tokenValue();

			} else if (tt.equals("available")) {
				ex.available = xmlu.tokenValue();

			} else if (tt.equals("max-roll")) {
				ex.max_roll = true;
				xmlu.tokenValue();

			} else if (tt.equals("target-ac")) {
				ex.target_ac = xmlu.tokenValue();

			} else if (tt.equals("rep-expr")) {
				ex.rep_expr = xmlu.tokenValue();

			} else if (tt.equals("add-to-roll")) {
				ex.add_to_roll = xmlu.tokenValue();

			} else if (tt.equals("desc-label")) {
				ex.desc_label = xmlu.tokenValue();

			} else if (tt.equals("button-label")) {
				ex.button_label = xmlu.tokenValue();

			} else if (tt.equals("button-sub-label")) {
				ex.button_sub_label = xmlu.tokenValue();

			} else if (tt.equals("target-value")) {
				ex.target_value = xmlu.tokenValue();

			} else if (tt.equals("pre-roll")) {
				ex.pre_roll = xmlu.tokenValue();

			} else if (tt.equals("post-roll")) {
				ex.post_roll = xmlu.tokenValue();

			} else if (tt.equals("pre-expr")) {
				ex.pre_expr = xmlu.tokenValue();

			} else if (tt.equals("post-expr")) {
				ex.post_expr = xmlu.tokenValue();

			} else if (tt.equals("die-to-use")) {
				ex.die_to_use = xmlu.tokenValue();

			} else if (tt.equals("static-label")) {
				ex.static_label = xmlu.tokenValue();
			} else if (tt.equals("static-label-script-ex")) {
				ex.staticLabelScript = loadScriptEx(xmlu);

			} else if (tt.equals("tooltip")) {
				ex.tooltip = xmlu.tokenValue();

			} else if (tt.equals("critical-check")) {
				ex.critical_check = xmlu.tokenValue();

			} else if (tt.equals("critical-miss-check")) {
				ex.critical_miss_check = xmlu.tokenValue();

			} else if (tt.equals("sound")) {
				ex.sound = xmlu.tokenValue();

			} else if (tt.equals("effect")) {
				ex.effect = xmlu.tokenValue();

			} else if (tt.equals("exclude-above")) {
				ex.exclude_above = xmlu.tokenValue();

			} else if (tt.equals("exclude-below")) {
				ex.exclude_below = xmlu.tokenValue();

			} else if (tt.equals("reroll-above")) {
				ex.reroll_above = xmlu.tokenValue();

			} else if (tt.equals("reroll-below")) {
				ex.reroll_below = xmlu.tokenValue();

			} else if (tt.equals("reroll-above-save")) {
				ex.reroll_above_save = xmlu.tokenValue();

			} else if (tt.equals("reroll-below-save")) {
				ex.reroll_below_save = xmlu.tokenValue();

			} else if (tt.equals("success-above")) {
				ex.success_above = xmlu.tokenValue();

			} else if (tt.equals("success-below")) {
				ex.success_below = xmlu.tokenValue();

			} else if (tt.equals("no-damage")) {
				ex.no_damage_field = xmlu.tokenValue();

			} else if (tt.equals("quantity")) {
				ex.quantity_field = xmlu.tokenValue();

			} else if (tt.equals("check-availability")) {
				// Any number of check-availability entries may be given; each is validated and
				// appended in document order.
				AvailibilityCheckDefinition acd = new AvailibilityCheckDefinition();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("memorized")) {
						acd.memorized = xmlu.tokenValue();

					} else if (tt.equals("cost")) {
						acd.cost = xmlu.tokenValue();

					} else if (tt.equals("cost-value")) {
						acd.cost_value = xmlu.tokenValue();

					} else if (tt.equals("compare-from")) {
						acd.compare_from = xmlu.tokenValue();

					} else if (tt.equals("compare-to")) {
						acd.compare_to = xmlu.tokenValue();

					} else if (tt.equals("check-against")) {
						acd.check_against = xmlu.tokenValue();

					} else if (tt.equals("can-cast-up")) {
						acd.can_cast_up = true;
						xmlu.tokenValue();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the check-availability buffer

				// Validation happens after the pop, once all children are known, so child order
				// does not matter.
				if (acd.cost == null && acd.cost_value == null) {
					throw new ParseException("No cost defined for check-availability");
				}
				// memorized alone is enough; without it, check-against, compare-to and
				// compare-from must all be present.
				if (acd.memorized == null && (acd.check_against == null || acd.compare_to == null || acd.compare_from == null)) {
					throw new ParseException("Invalid configuration for check-availability");
				}
				ex.avail_checkList.add(acd);

			} else if (tt.equals("modify-on-roll")) {
				// modify-on-roll reuses the availability type, storing modify-field in
				// check_against; unlike check-availability it has no cost or compare checks.
				AvailibilityCheckDefinition mord = new AvailibilityCheckDefinition();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("memorized")) {
						mord.memorized = xmlu.tokenValue();

					} else if (tt.equals("cost")) {
						mord.cost = xmlu.tokenValue();

					} else if (tt.equals("cost-value")) {
						mord.cost_value = xmlu.tokenValue();

					} else if (tt.equals("compare-from")) {
						mord.compare_from = xmlu.tokenValue();

					} else if (tt.equals("compare-to")) {
						mord.compare_to = xmlu.tokenValue();

					} else if (tt.equals("modify-field")) {
						mord.check_against = xmlu.tokenValue();

					} else if (tt.equals("can-cast-up")) {
						mord.can_cast_up = true;
						xmlu.tokenValue();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the modify-on-roll buffer

				ex.mod_on_rollList.add(mord);

			} else if (tt.equals("actionable-def")) {
				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("total-clauses")) {
						ex.total_exprs = xmlu.tokenValueAsInt();

					} else if (tt.equals("use-clause")) {
						ex.use_expr = xmlu.tokenValueAsInt();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the actionable-def buffer

				// total-clauses must be at least 1 and use-clause must lie in 1..total-clauses,
				// e.g. total 3 accepts use 1, 2 or 3 and rejects 0 or 4.
				if (ex.total_exprs <= 0) {
					throw new ParseException("total-clauses cannot be less than one");
				}
				if (ex.use_expr > ex.total_exprs || ex.use_expr < 1) {
					throw new ParseException("use-clause is not a valid value");
				}
			} else if (tt.equals("color")) {
				String ts = xmlu.tokenValue();

				// A null result means the text could not be read as a colour.
				ex.colour = ColourUtil.toColour(ts);
				if (ex.colour == null) {
					throw new ParseException(ts + "?  Expression color must be specified as an RGB triplet");
				}
			} else if (tt.equals("background-color")) {
				String ts = xmlu.tokenValue();

				ex.background_colour = ColourUtil.toColour(ts);
				if (ex.background_colour == null) {
					throw new ParseException(ts + "?  Expression color must be specified as an RGB triplet");
				}
			} else if (tt.equals("minimum")) {
				ex.min_value = xmlu.tokenValueAsInt();

			} else if (tt.equals("parse-script")) {
				ex.parse_script = xmlu.tokenValue();

			} else if (tt.equals("post-script")) {
				ex.post_script = xmlu.tokenValue();

			} else if (tt.equals("post-script-ex") || tt.equals("parse-script-ex") || tt.equals("adjust-script-ex")) {
				// The three script tags share one loader; tt still holds the tag name here and
				// picks the target list.
				ScriptEx sx = loadScriptEx(xmlu);

				if (tt.equals("post-script-ex")) {
					ex.postScriptExList.add(sx);
				} else if (tt.equals("adjust-script-ex")) {
					ex.adjustScriptExList.add(sx);
				} else {
					ex.parseScriptExList.add(sx);
				}
			} else {
				xmlu.tokenSkip();
			}
		}
		// Validity is checked before the pop so a reader error is reported rather than carried
		// into the parent.
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer(); // the expression buffer

		// TYPE is checked only after the whole element is read, so it may appear anywhere among
		// the children.
		if (ex.type == null) {
			throw new ParseException("No TYPE in expression definition");
		} else if (!DiceExpression.validType(ex.type)) {
			throw new ParseException("Invalid TYPE in expression definition");
		}
		// With a null base the expression is still fully validated but then discarded.
		if (base != null) {
			// only button fields (type 1) keep the dm-only flag
			if (base.type != 1) {
				ex.dm_only = false;
			}
			base.addExpression(ex);
		}
	}

	/** a simple utility method to load a set of 3 strings from the XML */
	private String[] loadFieldValueDefault(XMLReadUtil xmlu) throws ParseException {
		// Index 0 holds field, 1 value, 2 default; an entry stays null when its child is absent.
		String[] ss = new String[3];
		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("field")) {
				ss[0] = xmlu.tokenValue();

			} else if (tt.equals("value")) {
				ss[1] = xmlu.tokenValue();

			} else if (tt.equals("default")) {
				ss[2] = xmlu.tokenValue();

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		return ss;
	}

	/**
	 * load an individual field definition
	 */
	private FieldDefinition loadField(XMLReadUtil xmlu, boolean ok_dm_only) throws ParseException {
		// ok_dm_only is false for fields inside a table, where dm-only and hidden throw instead of
		// being set.
		FieldDefinition field = new FieldDefinition();
		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("name")) {
				field.name = xmlu.tokenValue();

			} else if (tt.equals("id")) {
				field.id = xmlu.tokenValue();

			} else if (tt.equals("foreground")) {
				field.foreground = xmlu.tokenValue();

			} else if (tt.equals("background")) {
				field.background = xmlu.tokenValue();

			} else if (tt.equals("dm-only")) {
				if (ok_dm_only) {
					field.dm_only = true;
					xmlu.tokenValue();
				} else {
					throw new ParseException("can't place \"dm-only\" in a table");
				}
			} else if (tt.equals("hidden")) {
				if (ok_dm_only) {
					field.hidden = true;
					xmlu.tokenValue();
				} else {
					throw new ParseException("can't place \"hidden\" in a table");
				}
			} else if (tt.equals("read-only")) {
				field.read_only = true;

			} else if (tt.equals("read-only-alterable")) {
				field.read_only_alterable = true;

			} else if (tt.equals("array-list")) {
				// Created on first use, so list_source stays null when no array-list entry is
				// given; repeated entries are appended in order.
				if (field.list_source == null) {
					field.list_source = new ArrayList<String>();
				}
				field.list_source.add(xmlu.tokenValue());

			} else if (tt.equals("string-value")) {
				field.string_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("double-value")) {
				field.double_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("bool-value")) {
				field.bool_value = true;
				xmlu.tokenValue();

			} else if (tt.equals("tag")) {
				field.tag = xmlu.tokenValue();

			} else if (tt.equals("alt-tag")) {
				field.alt_tag = xmlu.tokenValue();

			} else if (tt.equals("token-name")) {
				field.token_name = xmlu.tokenValue();

			} else if (tt.equals("default")) {
				field.default_value = xmlu.tokenValue();

			} else if (tt.equals("dot-field")) {
				xmlu.pushXMLBuffer();

				// The type is set as soon as dot-field is read, before its minimum and maximum are
				// parsed.
				field.type = 2; // dot field

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("minimum")) {
						field.min = xmlu.tokenValueAsInt();

					} else if (tt.equals("maximum")) {
						field.max = xmlu.tokenValueAsInt();

					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer(); // the dot-field buffer

			} else if (tt.equals("size")) {
				field.size = xmlu.tokenValueAsInt();

			} else if (tt.equals("modifiers")) {
				field.modList.addAll(loadModifiers(xmlu));

			} else if (tt.equals("expression")) {
				// The expression sees field.type as it stands when this tag is read, so a
				// dot-field tag after it does not affect the dm-only check.
				loadExpression(field, xmlu);

			} else if (tt.equals("tooltip")) {
				field.desc = xmlu.tokenValue();

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		// A non-empty tag is required; name may still be null in the message.
		if (field.tag == null || field.tag.length() == 0) {
			throw new ParseException("No tag defined for field: " + field.name);
		}

		return field;
	}

	/** load the set of expression tab definitions */
	private void loadExpressionTabs(XMLReadUtil xmlu) throws ParseException {
		// The list persists across calls, so repeated expression-tab blocks add to the same list.
		if (expressionTabList == null) {
			expressionTabList = new ArrayList<ExpressionTab>();
		}

		String tt;

		xmlu.pushXMLBuffer();

		while ((tt = xmlu.nextToken()) != null) {
			if (tt.equals("expression-tab")) {
				// contentList holds mixed entries: source-id strings, combos, button fields and
				// spell setups.
				ExpressionTab section = new ExpressionTab();

				xmlu.pushXMLBuffer();

				while ((tt = xmlu.nextToken()) != null) {
					if (tt.equals("name")) {
						section.name = xmlu.tokenValue();

					} else if (tt.equals("use-name-in-tab")) {
						section.use_name_in_tab = true;
						xmlu.tokenValue();
					} else if (tt.equals("icon")) {
						section.icon = xmlu.tokenValue();

					} else if (tt.equals("tooltip")) {
						section.tooltip = xmlu.tokenValue();

					} else if (tt.equals("source-id")) {
						section.contentList.add(xmlu.tokenValue());

					} else if (tt.equals("combo")) {
						ComboDefinition combo = new ComboDefinition();
						xmlu.pushXMLBuffer();

						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("label")) {
								combo.label = xmlu.tokenValue();

							} else if (tt.equals("first-label")) {
								combo.firstLabel = xmlu.tokenValue();

							} else if (tt.equals("button")) {
								FieldDefinition f = new FieldDefinition();
								// The type must be set before loadExpression, which clears dm-only
								// for any field that is not type 1.
								f.type = 1; // button field
								loadExpression(f, xmlu);

								// A combo with no buttons keeps a null buttonList.
								if (combo.buttonList == null) {
									combo.buttonList = new ArrayList<FieldDefinition>();
								}
								combo.buttonList.add(f);
							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the combo buffer

						section.contentList.add(combo);
					} else if (tt.equals("filter")) {
						section.setFilterField(new FilterFieldDummy());

					} else if (tt.equals("button")) {
						FieldDefinition f = new FieldDefinition();
						f.type = 1; // button field
						loadExpression(f, xmlu);
						section.contentList.add(f);

					} else if (tt.equals("spell-setup")) {
						section.contentList.add(loadSpellSetup(null, xmlu));

					} else if (tt.equals("check-hit")) {
						xmlu.pushXMLBuffer();

						// The list is created before any ac-type is read, so a check-hit with none
						// leaves it empty rather than null.
						if (section.hitList == null) {
							section.hitList = new ArrayList<String>();
						}
						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("ac-type")) {
								section.hitList.add(xmlu.tokenValue());

							} else if (tt.equals("reduced-by")) {
								if (section.hitReduceList == null) {
									section.hitReduceList = new ArrayList<DamageReduction>();
								}
								// Each reduced-by must name a field; reduce-on-use is optional.
								xmlu.pushXMLBuffer();
								DamageReduction dr = new DamageReduction();

								while ((tt = xmlu.nextToken()) != null) {
									if (tt.equals("field")) {
										dr.fieldDef = xmlu.tokenValue();

									} else if (tt.equals("reduce-on-use")) {
										dr.reduce_on_use = true;
										xmlu.tokenValue();
									} else {
										xmlu.tokenSkip();
									}
								}
								if (!xmlu.isValid()) {
									throw new ParseException(xmlu.getErrorString());
								}
								xmlu.popXMLBuffer(); // the set of
														// damage-reduction

								if (dr.fieldDef == null) {
									throw new ParseException("No field defined for reduced-by");
								}
								section.hitReduceList.add(dr);

							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the set of check-hit
					} else if (tt.equals("apply-damage")) {
						xmlu.pushXMLBuffer();

						// The list is created before any hp-type is read, so an apply-damage with
						// none leaves it empty rather than null.
						if (section.dmgList == null) {
							section.dmgList = new ArrayList<String>();
						}
						while ((tt = xmlu.nextToken()) != null) {
							if (tt.equals("hp-type")) {
								section.dmgList.add(xmlu.tokenValue());

							} else if (tt.equals("reduced-by")) {
								if (section.dmgReduceList == null) {
									section.dmgReduceList = new ArrayList<DamageReduction>();
								}
								xmlu.pushXMLBuffer();
								DamageReduction dr = new DamageReduction();

								while ((tt = xmlu.nextToken()) != null) {
									if (tt.equals("field")) {
										dr.fieldDef = xmlu.tokenValue();

									} else if (tt.equals("reduce-on-use")) {
										dr.reduce_on_use = true;
										xmlu.tokenValue();
									} else {
										xmlu.tokenSkip();
									}
								}
								if (!xmlu.isValid()) {
									throw new ParseException(xmlu.getErrorString());
								}
								xmlu.popXMLBuffer(); // the set of
														// damage-reduction

								if (dr.fieldDef == null) {
									throw new ParseException("No field defined for reduced-by");
								}
								section.dmgReduceList.add(dr);

							} else {
								xmlu.tokenSkip();
							}
						}
						if (!xmlu.isValid()) {
							throw new ParseException(xmlu.getErrorString());
						}
						xmlu.popXMLBuffer(); // the set of apply-damage
					} else {
						xmlu.tokenSkip();
					}
				}
				if (!xmlu.isValid()) {
					throw new ParseException(xmlu.getErrorString());
				}
				xmlu.popXMLBuffer();

				// A tab needs at least one content entry and a name; both are checked after the
				// pop, so their order among the children does not matter.
				if (section.contentList.isEmpty()) {
					throw new ParseException("no content-id's for expression-tab");
				}
				if (section.name == null) {
					throw new ParseException("no name for expression-tab");
				}
				expressionTabList.add(section);

			} else {
				xmlu.tokenSkip();
			}
		}
		if (!xmlu.isValid()) {
			throw new ParseException(xmlu.getErrorString());
		}
		xmlu.popXMLBuffer();

		// An empty result is collapsed to null, so callers see either null or a non-empty list.
		if (expressionTabList.isEmpty()) {
			expressionTabList = null;
		}
	}


}
