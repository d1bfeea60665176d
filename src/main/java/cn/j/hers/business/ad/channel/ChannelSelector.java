/*
 * Chooses which ad channel to request next, falling through priority levels and rotating within a
 * level. The constructor groups the channels by priority once, expands each group into a
 * round-robin array where each channel appears ceil(proportion) times, and sets a random start
 * index per group. nextChannel searches from P1, and nextChannelFor searches from the level after
 * a given channel's. Both go through pickChannel, which advances the per-priority index under the
 * instance lock.
 */
package cn.j.hers.business.ad.channel;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.model.AdChannelEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class ChannelSelector
{
    private final String tag = getClass().getSimpleName();
    private final String configName;
    private ArrayList<AdChannelEntity> channels;
    private SortedMap<AdConfig.Priority, AdChannelEntity[]> channelsByPriority = new TreeMap<>();
    /**
     * Filled together with channelsByPriority for every priority, so pickChannel can unbox the
     * index for any priority it finds in the other map.
     */
    private SortedMap<AdConfig.Priority, Integer> nextIndexByPriority = new TreeMap<>();

    public ChannelSelector(ArrayList<AdChannelEntity> channels, String configName)
    {
        this.configName = configName;
        this.channels = channels;
        groupChannels(channels);
        Logger.logDebug(tag, "ad channels config inited");
    }

    public boolean hasChannels()
    {
        // False when the constructor got a null or empty list, since groupChannels then adds
        // nothing.
        return channelsByPriority.size() > 0;
    }

    /**
     * 获取下一个该请求的广告渠道
     *
     * @return 广告渠道
     */
    public synchronized AdChannelEntity nextChannel()
    {
        return pickChannel(AdConfig.Priority.P1);
    }

    /**
     * 获取下一个该请求的广告渠道
     *
     * @return 广告渠道
     */
    public synchronized AdChannelEntity nextChannelFor(AdChannelEntity channelEntity)
    {
        if (channelEntity == null)
        {
            return nextChannel();
        }
        AdConfig.Priority priority = channelEntity.priority;
        // Searching starts at the level after the given channel's, so channels of the same
        // priority are not retried.
        return pickChannel(priority.next());
    }


    private AdChannelEntity pickChannel(AdConfig.Priority startPriority)
    {
        if (channelsByPriority.size() == 0)
        {
            return null;
        }

        AdConfig.Priority priority = startPriority;
        // Walks toward lower levels through next() until a level with channels is found; a null
        // from next() means none remain, and null is returned.
        while (priority != null && !channelsByPriority.containsKey(priority))
        {
            priority = priority.next();
        }

        if (priority == null)
        {
            return null;
        }

        AdChannelEntity[] entries = channelsByPriority.get(priority);
        int index = nextIndexByPriority.get(priority);
        AdChannelEntity channelEntity = entries[index];
        // Rotation wraps: with 4 entries and stored index 3, entries[3] is returned and 0 is
        // stored.
        nextIndexByPriority.put(priority, (++index) % entries.length);
        // The logged index is the incremented value before wrapping, so it can equal
        // entries.length.
        Logger.log("ChannelsConfig", configName + " next channel:" + priority + "," + index + "," + channelEntity);
        return channelEntity;
    }

    private void groupChannels(ArrayList<AdChannelEntity> channels)
    {
        if (ListUtils.isEmpty(channels))
        {
            return;
        }

        HashMap<AdConfig.Priority, ArrayList<AdChannelEntity>> channelsGroup = new HashMap<>();
        for (AdChannelEntity channelEntity : channels)
        {
            ArrayList<AdChannelEntity> channelsSameP = channelsGroup.get(channelEntity.priority);

            if (channelsSameP == null)
            {
                channelsSameP = new ArrayList<>();
                channelsGroup.put(channelEntity.priority, channelsSameP);
            }

            channelsSameP.add(channelEntity);
        }

        for (AdConfig.Priority priority : channelsGroup.keySet())
        {
            ArrayList<AdChannelEntity> channelsSameP = channelsGroup.get(priority);
            // Sorting by AdChannelEntity's natural order fixes which channel expandByProportion
            // places first, and so which slots it gets.
            Collections.sort(channelsSameP);
            AdChannelEntity[] entries = expandByProportion(channelsSameP);
            channelsByPriority.put(priority, entries);
            // The start index is random in [0, length), so selectors built from the same list can
            // begin at different entries.
            nextIndexByPriority.put(priority, (int) (Math.random() * entries.length));
            logChannels(priority, entries);
        }
    }

    private void logChannels(AdConfig.Priority priority, AdChannelEntity[] entries)
    {
        StringBuilder channelStr = new StringBuilder();
        channelStr.append(configName).append(":").append(priority).append(";");
        for (AdChannelEntity channelEntity : entries)
        {
            channelStr.append(channelEntity.channel).append(",");
        }
        Logger.log("ChannelsConfig", channelStr.toString());
    }

    // 按各渠道的比例把渠道分散填入轮询数组
    private AdChannelEntity[] expandByProportion(ArrayList<AdChannelEntity> channels)
    {
        int totalProportion = 0;
        for (AdChannelEntity channelEntity : channels)
        {
            // The array length is the sum of rounded-up proportions, e.g. 1.5 and 2 give 2 + 2 =
            // 4.
            totalProportion += (int) Math.ceil(channelEntity.proportion);
        }

        AdChannelEntity[] entries = new AdChannelEntity[totalProportion];
        AdChannelEntity channelEntity;
        for (int i = 0; i < channels.size(); i++)
        {
            channelEntity = channels.get(i);
            float npf = channelEntity.proportion;
            double stepCf = totalProportion / npf;
            double stepFf = totalProportion / npf;
            int stepC = (int) Math.ceil(stepCf);
            int stepF = (int) Math.floor(stepFf);
            int tmpi = i;
            // The float bound runs ceil(npf) times, e.g. j = 0 and 1 for 1.5, so placements match
            // the rounded-up share. Example: A = 3 and B = 1 give 4 slots; A steps 1 then 2 from
            // slot 0, filling 0, 1 and 3; B starts at slot 1, finds it taken and probes to 2,
            // giving [A, A, B, A].
            for (int j = 0; j < npf; j++)
            {
                if (entries[tmpi] != null)
                {
                    int k = tmpi;
                    // Array length equals the sum of rounded-up proportions and fewer entries have been
                    // placed so far, so a free slot always exists and the probe ends.
                    while (entries[(++k) % totalProportion] != null)
                    {
                        // 位置已被占用时向后寻找空位
                    }
                    // The probe wraps around the array with modulo, so a collision near the end
                    // can land in a slot at the start.
                    entries[(k) % totalProportion] = channelEntity;
                }
                else
                {
                    entries[tmpi] = channelEntity;
                }
                // Even j steps by the floor and odd j by the ceiling of total/proportion, so the
                // average gap between copies comes close to the exact ratio.
                tmpi = ((j % 2 == 0 ? tmpi + stepF : tmpi + stepC) % totalProportion);
            }
        }
        return entries;
    }
}
