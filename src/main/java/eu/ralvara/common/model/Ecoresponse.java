/*
 * Exposes an eco-driving result through getters only: this class never assigns its four fields, so
 * on a new instance all of them are null.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Eco driving rating of the driver: message, ranking, score and the rated values.
 */
public class Ecoresponse implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String ecoresponseMessage;
    private ArrayList<EcoresponseParam> ecoresponseParams;
    private Integer ecoresponseRanking;
    private Double ecoresponseRankingScore;

    public String getEcoresponseMessage()
    {
        return ecoresponseMessage;
    }

    /**
     * Returns the stored list itself, so a caller's changes affect this object.
     */
    public ArrayList<EcoresponseParam> getEcoresponseParams()
    {
        return ecoresponseParams;
    }

    public Integer getEcoresponseRanking()
    {
        return ecoresponseRanking;
    }

    public Double getEcoresponseRankingScore()
    {
        return ecoresponseRankingScore;
    }
}
