/*
 * Holds a list of weights, a list of limits and three LimitRule objects, and can fill itself from
 * another config with defaults for each part that fails its check. copyFrom tests the source's
 * lists with hasPositiveWeights and hasPositiveLimits and each rule with LimitRule.isValid, taking
 * the source's own objects when they pass. A null source falls back to useDefaults. isValid
 * applies the same checks to this object's current state.
 */
package cn.j.hers.business.ad.channel;

import java.util.ArrayList;

public class AdLimitConfig
{
    private LimitRule primaryRule;
    private LimitRule secondaryRule;
    private LimitRule tertiaryRule;
    /**
     * Both lists start empty and the rules start null, so a new instance fails isValid until
     * useDefaults or copyFrom fills it.
     */
    private ArrayList<Integer> weights = new ArrayList<>();
    private ArrayList<Integer> limits = new ArrayList<>();

    public boolean isValid()
    {
        // The && chain stops at the first failing check, so a rule's isValid is only called after
        // that rule is known to be non-null.
        return weights != null && hasPositiveWeights() && limits != null
                && hasPositiveLimits() && primaryRule != null && primaryRule.isValid()
                && secondaryRule != null
                && secondaryRule.isValid() && tertiaryRule != null && tertiaryRule.isValid();
    }

    public boolean hasPositiveLimits()
    {
        // A null or empty list counts as not positive; otherwise the first element at or below
        // zero returns false, e.g. [3, 0] fails at index 1.
        if (limits != null && limits.size() > 0)
        {
            for (int i = 0; i < limits.size(); i++)
            {
                if (limits.get(i) <= 0)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public ArrayList<Integer> defaultLimits()
    {
        // Appends the default to the existing list rather than replacing it, so entries already
        // present stay and the same list object is returned.
        if (limits == null)
        {
            limits = new ArrayList<>();
        }
        limits.add(14);
        return limits;
    }

    public boolean hasPositiveWeights()
    {
        if (weights != null && weights.size() > 0)
        {
            for (int i = 0; i < weights.size(); i++)
            {
                if (weights.get(i) <= 0)
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public ArrayList<Integer> defaultWeights()
    {
        // Like defaultLimits, this appends to whatever weights already holds.
        if (weights == null)
        {
            weights = new ArrayList<>();
        }

        weights.add(7);
        return weights;
    }

    public AdLimitConfig copyFrom(AdLimitConfig config)
    {
        // Each of the five parts is decided on its own, so a source with valid weights but an
        // invalid rule keeps its weights and gets a default rule.
        if (config == null)
        {
            return useDefaults();
        }

        if (config.hasPositiveWeights())
        {
            // Assigned by reference, so this object and the source share the list and later
            // changes through either are seen by both.
            weights = config.getWeights();
        }
        else
        {
            // The fallback appends to this object's own current weights, not the source's.
            defaultWeights();
        }

        if (config.hasPositiveLimits())
        {
            limits = config.getLimits();
        }
        else
        {
            defaultLimits();
        }

        if (config.getPrimaryRule() != null && config.getPrimaryRule().isValid())
        {
            primaryRule = config.getPrimaryRule();
        }
        else
        {
            // Each failing rule gets its own new default instance, unlike useDefaults.
            primaryRule = new LimitRule().useDefaults();
        }

        if (config.getSecondaryRule() != null && config.getSecondaryRule().isValid())
        {
            secondaryRule = config.getSecondaryRule();
        }
        else
        {
            secondaryRule = new LimitRule().useDefaults();
        }

        if (config.getTertiaryRule() != null && config.getTertiaryRule().isValid())
        {
            tertiaryRule = config.getTertiaryRule();
        }
        else
        {
            tertiaryRule = new LimitRule().useDefaults();
        }
        return this;
    }

    /**
     * Sets weights, limits and rules to their defaults.
     */
    public AdLimitConfig useDefaults()
    {
        defaultWeights();
        defaultLimits();
        primaryRule = new LimitRule().useDefaults();
        // All three rule fields point at one LimitRule instance, so changing steps or limit
        // through one changes the others.
        secondaryRule = primaryRule;
        tertiaryRule = primaryRule;
        return this;
    }

    public ArrayList<Integer> getLimits()
    {
        return limits;
    }

    public ArrayList<Integer> getWeights()
    {
        return weights;
    }

    public LimitRule getPrimaryRule()
    {
        return primaryRule;
    }

    public void setPrimaryRule(LimitRule primaryRule)
    {
        this.primaryRule = primaryRule;
    }

    public LimitRule getSecondaryRule()
    {
        return secondaryRule;
    }

    public void setSecondaryRule(LimitRule secondaryRule)
    {
        this.secondaryRule = secondaryRule;
    }

    public LimitRule getTertiaryRule()
    {
        return tertiaryRule;
    }

    public void setTertiaryRule(LimitRule tertiaryRule)
    {
        this.tertiaryRule = tertiaryRule;
    }

    public static class LimitRule
    {
        public ArrayList<Integer> steps = new ArrayList<>();
        public int limit;

        public boolean isValid()
        {
            // A list size is never negative, so the result depends on limit > 0 alone; a new rule
            // with limit 0 fails until useDefaults sets it.
            return steps.size() >= 0 && limit > 0;
        }

        public LimitRule useDefaults()
        {
            // Appends rather than resets, so calling useDefaults twice on one rule adds the
            // default step twice.
            steps.add(9);
            limit = 30;
            return this;
        }
    }
}
